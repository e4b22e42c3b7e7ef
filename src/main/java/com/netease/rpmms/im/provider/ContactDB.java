package com.netease.rpmms.im.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.netease.rpmms.im.engine.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone book out of the rpmms provider.
 */
public class ContactDB {
	/**
	 * The list's cursor: the account's valid contacts with _id, name, pinyin, state (non-zero when
	 * a number of the contact is registered) and blackbelong (non-zero when a number of the
	 * contact is on the account's blacklist), sorted by pinyin. A search key matches the name,
	 * the pinyin, the first letters or a number. onlyRegistered and noBlacklisted narrow the list
	 * to registered contacts and to contacts off the blacklist.
	 */
	public static Cursor GetPbContact(Context context, String searchKey, long accountId,
			boolean onlyRegistered, boolean noBlacklisted) {
		StringBuilder sql = new StringBuilder("SELECT * FROM (SELECT c._id AS _id, c.name AS name, c.pinyin AS pinyin,"
				+ " (SELECT COUNT(*) FROM mobile m WHERE m.belongtocontact = c._id AND m.state <> 0) AS state,"
				+ " (SELECT COUNT(*) FROM mobile m, blacklist b WHERE m.belongtocontact = c._id"
				+ " AND b.mobile = m.mobile AND b.belongtoaccount = c.belongtoaccount) AS blackbelong"
				+ " FROM contact c WHERE c.belongtoaccount = ? AND c.valid = 1");
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(accountId));
		if (searchKey != null && searchKey.length() > 0) {
			sql.append(" AND (c.name LIKE ? OR c.pinyin LIKE ? OR c.firstletter LIKE ?"
					+ " OR EXISTS (SELECT 1 FROM mobile m WHERE m.belongtocontact = c._id AND m.mobile LIKE ?))");
			String like = "%" + searchKey + "%";
			for (int i = 0; i < 4; i++) {
				args.add(like);
			}
		}
		sql.append(")");
		if (onlyRegistered) {
			sql.append(" WHERE state > 0");
		}
		if (noBlacklisted) {
			sql.append(onlyRegistered ? " AND" : " WHERE").append(" blackbelong = 0");
		}
		sql.append(" ORDER BY pinyin");
		return context.getContentResolver().query(rpmms.CONTENT_URI_RAW, null, sql.toString(),
				args.toArray(new String[args.size()]), null);
	}

	/**
	 * The valid contacts that the selection on the contact table picks, with their numbers and
	 * emails; type 1, as read from the contact table.
	 */
	public static List<Contact> getContacts(Context context, String selection, String[] args) {
		ContentResolver cr = context.getContentResolver();
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor c = cr.query(rpmms.Contact.CONTENT_URI, null,
				"valid = 1" + (selection == null ? "" : " AND " + selection), args, null);
		if (c == null) {
			return contacts;
		}
		while (c.moveToNext()) {
			Contact ct = new Contact();
			ct.setType(Contact.TYPE_PHONEBOOK);
			ct.setId(c.getLong(c.getColumnIndexOrThrow(rpmms.Contact._ID)));
			ct.setName(c.getString(c.getColumnIndexOrThrow(rpmms.Contact.NAME)));
			ct.setPinyin(c.getString(c.getColumnIndexOrThrow(rpmms.Contact.PINYIN)));
			ct.setFirstLetter(c.getString(c.getColumnIndexOrThrow(rpmms.Contact.FIRSTLETTER)));
			ct.setServerId(c.getLong(c.getColumnIndexOrThrow(rpmms.Contact.SERVERUID)));
			ct.setVersion(c.getLong(c.getColumnIndexOrThrow(rpmms.Contact.VERSION)));
			ct.setMobileHotspot(c.getInt(c.getColumnIndexOrThrow(rpmms.Contact.MOBILEHOTSPOT)));
			ct.setEmailHotspot(c.getInt(c.getColumnIndexOrThrow(rpmms.Contact.EMAILHOTSPOT)));
			ct.setIsLog(c.getInt(c.getColumnIndexOrThrow(rpmms.Contact.ISLOG)) != 0);
			ct.setAccountId(c.getLong(c.getColumnIndexOrThrow(rpmms.Contact.BELONGTOACCOUNT)));
			String[] id = { String.valueOf(ct.getId()) };
			Cursor m = cr.query(rpmms.Mobile.CONTENT_URI, null, rpmms.Mobile.BELONGTOCONTACT + " = ?", id, rpmms.Mobile._ID);
			while (m.moveToNext()) {
				ct.addMobileAddress(m.getString(m.getColumnIndexOrThrow(rpmms.Mobile.MOBILE)),
						(byte) m.getInt(m.getColumnIndexOrThrow(rpmms.Mobile.STATE)));
			}
			m.close();
			Cursor e = cr.query(rpmms.Email.CONTENT_URI, null, rpmms.Email.BELONGTOCONTACT + " = ?", id, rpmms.Email._ID);
			while (e.moveToNext()) {
				ct.addEmailAddress(e.getString(e.getColumnIndexOrThrow(rpmms.Email.EMAIL)));
			}
			e.close();
			contacts.add(ct);
		}
		c.close();
		return contacts;
	}

	/**
	 * Syncs the phone book with the contact server in the background.
	 */
	public static void DoContactSyncAuto(Context context) {
	}
}
