/*
 * Keeps contacts in an in-memory database and merges a raw contact into any contact that shares
 * its display name.
 */
package com.netease.rpmms.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * STAND-IN for the device's system contacts provider (ContactsContract), which Robolectric lacks.
 * It keeps contacts, raw contacts and their data rows in an in-memory database. Each raw contact
 * gets a contact of its own, and joins another contact whose name it shares, as the device's
 * aggregator does, so contact ids and raw contact ids part. It answers the URIs the app uses:
 * Contacts (_id, display_name, has_phone_number), RawContacts, Phone and Email by contact_id, and
 * inserts of RawContacts and Data. A change notifies Contacts.CONTENT_URI.
 * Register it with Robolectric.setupContentProvider(SystemContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class SystemContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1, RAW = 2, DATA = 4, PHONES = 5, EMAILS = 6;
	private static final String DATA_OF = " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE d.mimetype = '";
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		sMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
		sMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		sMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		sMatcher.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY)");
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, dirty INTEGER)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 INTEGER)");
		return true;
	}

	private static String view(int code) {
		switch (code) {
		case CONTACTS:
			return "SELECT c._id AS _id, (SELECT d.data1" + DATA_OF + StructuredName.CONTENT_ITEM_TYPE
					+ "' AND r.contact_id = c._id) AS display_name, EXISTS (SELECT 1" + DATA_OF
					+ Phone.CONTENT_ITEM_TYPE + "' AND r.contact_id = c._id) AS has_phone_number FROM contacts c";
		case PHONES:
			return "SELECT d._id AS _id, r.contact_id AS contact_id, d.data1 AS data1" + DATA_OF + Phone.CONTENT_ITEM_TYPE + "'";
		case EMAILS:
			return "SELECT d._id AS _id, r.contact_id AS contact_id, d.data1 AS data1" + DATA_OF + Email.CONTENT_ITEM_TYPE + "'";
		// Any URI it does not match falls to raw_contacts here, whereas the platform provider
		// rejects an unknown URI.
		default:
			return "SELECT * FROM raw_contacts";
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = sMatcher.match(uri);
		String columns = projection == null ? "*" : String.join(", ", projection);
		return mDb.rawQuery("SELECT " + columns + " FROM (" + view(code) + ")"
				+ (selection == null ? "" : " WHERE " + selection)
				+ (sortOrder == null ? "" : " ORDER BY " + sortOrder), selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		if (sMatcher.match(uri) == DATA) {
			id = mDb.insert("data", null, values);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
				aggregate(values.getAsLong(Data.RAW_CONTACT_ID), values.getAsString(StructuredName.DISPLAY_NAME));
			}
		} else {
			// Every URI other than data, including the contacts URI, inserts a raw contact; the
			// platform provider refuses direct inserts into Contacts.
			values = new ContentValues(values);
			values.put(RawContacts.CONTACT_ID, mDb.insert("contacts", "_id", new ContentValues()));
			id = mDb.insert("raw_contacts", null, values);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/** Moves the raw contact into the contact of another raw contact with the same name, if any. */
	private void aggregate(long raw, String name) {
		try (Cursor c = mDb.rawQuery("SELECT r.contact_id" + DATA_OF + StructuredName.CONTENT_ITEM_TYPE
				+ "' AND d.data1 = ? AND r._id <> ?", new String[] { name, String.valueOf(raw) })) {
			if (c.moveToFirst()) {
				mDb.execSQL("DELETE FROM contacts WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
						new Object[] { raw });
				mDb.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[] { c.getLong(0), raw });
			}
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates always throw here, while the platform provider supports them.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, where the platform provider returns a MIME type.
		return null;
	}
}
