/*
 * Builds one ContentProviderOperation list for the contact, mobile and email tables and applies it
 * through the content resolver under rpmms.AUTHORITY, so the provider runs it in one transaction.
 * applyBatchContact fills the list in a fixed order: first each new contact's insert followed by
 * its address inserts, then for each modified contact an update plus a replacement of its
 * addresses, then the soft deletes. values builds the contact row. addAddresses and owned build
 * the address rows and link each one either to a known contact id or to the result of an earlier
 * insert.
 */
package com.netease.rpmms.im.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes contacts to the rpmms provider in one batch.
 */
public class ContactDBTransaction {
	/**
	 * Inserts the appended contacts, rewrites the modified ones with their numbers and emails, and
	 * marks the deleted ids invalid and changed, so that sync removes them from the server. The
	 * appended contacts get their new ids. Any list may be null. Returns false when the batch
	 * fails, and then nothing is written.
	 */
	public static boolean applyBatchContact(Context context, List<Contact> appendContacts,
			List<Contact> modifyContacts, List<Long> deleteIds, long accountId) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Holds the position in ops of each appended contact's insert, in list order. The address
		// inserts back-reference it, and after the batch it selects that contact's result.
		// Example: a first contact with two numbers and one email sits at 0, so the second
		// contact's insert sits at 4.
		List<Integer> appendIndexes = new ArrayList<Integer>();
		if (appendContacts != null) {
			for (Contact ct : appendContacts) {
				appendIndexes.add(ops.size());
				ops.add(ContentProviderOperation.newInsert(rpmms.Contact.CONTENT_URI)
						.withValues(values(ct, accountId)).build());
				addAddresses(ops, ct, -1, appendIndexes.get(appendIndexes.size() - 1));
			}
		}
		if (modifyContacts != null) {
			for (Contact ct : modifyContacts) {
				String[] id = { String.valueOf(ct.getId()) };
				ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(rpmms.Contact.CONTENT_URI, ct.getId()))
						.withValues(values(ct, accountId)).build());
				// Deleting all the contact's address rows and reinserting its current ones
				// replaces the whole set, so numbers and emails removed from the contact
				// disappear.
				ops.add(ContentProviderOperation.newDelete(rpmms.Mobile.CONTENT_URI)
						.withSelection(rpmms.Mobile.BELONGTOCONTACT + " = ?", id).build());
				ops.add(ContentProviderOperation.newDelete(rpmms.Email.CONTENT_URI)
						.withSelection(rpmms.Email.BELONGTOCONTACT + " = ?", id).build());
				addAddresses(ops, ct, ct.getId(), -1);
			}
		}
		if (deleteIds != null) {
			for (Long id : deleteIds) {
				ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(rpmms.Contact.CONTENT_URI, id))
						.withValue(rpmms.Contact.VALID, rpmms.Contact.CONTACT_STATUS_INVALID)
						.withValue(rpmms.Contact.ISLOG, 1).build());
			}
		}
		// Nothing to do, so it reports success without calling the provider.
		if (ops.isEmpty()) {
			return true;
		}
		try {
			ContentProviderResult[] results = context.getContentResolver().applyBatch(rpmms.AUTHORITY, ops);
			for (int i = 0; i < appendIndexes.size(); i++) {
				// Each insert's result uri ends in the new row id, which parseId reads back into
				// the matching contact.
				appendContacts.get(i).setId(ContentUris.parseId(results[appendIndexes.get(i)].uri));
				appendContacts.get(i).setType(Contact.TYPE_PHONEBOOK);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes every contact column and takes accountId from the argument rather than the contact,
	 * so an update overwrites all of these columns.
	 */
	private static ContentValues values(Contact ct, long accountId) {
		ContentValues v = new ContentValues();
		v.put(rpmms.Contact.NAME, ct.getName());
		v.put(rpmms.Contact.PINYIN, ct.getPinyin());
		v.put(rpmms.Contact.FIRSTLETTER, ct.getFirstLetter());
		v.put(rpmms.Contact.SERVERUID, ct.getServerId());
		v.put(rpmms.Contact.VERSION, ct.getVersion());
		v.put(rpmms.Contact.MOBILEHOTSPOT, ct.getMobileHotspot());
		v.put(rpmms.Contact.EMAILHOTSPOT, ct.getEmailHotspot());
		v.put(rpmms.Contact.VALID, ct.isValid() ? rpmms.Contact.CONTACT_STATUS_VALID : rpmms.Contact.CONTACT_STATUS_INVALID);
		v.put(rpmms.Contact.ISLOG, ct.isLog() ? 1 : 0);
		v.put(rpmms.Contact.BELONGTOACCOUNT, accountId);
		return v;
	}

	/** The numbers and emails of a contact, owned by contactId or, when it is -1, by the insert at backRef. */
	private static void addAddresses(List<ContentProviderOperation> ops, Contact ct, long contactId, int backRef) {
		for (Address a : ct.getMobileAddress()) {
			ops.add(owned(ContentProviderOperation.newInsert(rpmms.Mobile.CONTENT_URI)
					.withValue(rpmms.Mobile.MOBILE, a.getFullName()).withValue(rpmms.Mobile.STATE, a.getState()),
					rpmms.Mobile.BELONGTOCONTACT, contactId, backRef));
		}
		for (Address a : ct.getEmailAddress()) {
			ops.add(owned(ContentProviderOperation.newInsert(rpmms.Email.CONTENT_URI)
					.withValue(rpmms.Email.EMAIL, a.getFullName()), rpmms.Email.BELONGTOCONTACT, contactId, backRef));
		}
	}

	/**
	 * -1 is the sentinel. The column then takes the id parsed from the result at backRef, which
	 * exists only because that insert comes earlier in ops.
	 */
	private static ContentProviderOperation owned(ContentProviderOperation.Builder b, String column, long contactId, int backRef) {
		return (contactId == -1 ? b.withValueBackReference(column, backRef) : b.withValue(column, contactId)).build();
	}
}
