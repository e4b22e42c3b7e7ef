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

/**
 * STAND-IN for the device's system contacts provider (ContactsContract), which Robolectric lacks.
 * It keeps raw contacts and their data rows in an in-memory database, one contact per raw
 * contact with the same id, and answers the URIs the app uses: Contacts (_id, display_name,
 * has_phone_number), RawContacts by id, Phone and Email by contact_id, and inserts of RawContacts
 * and Data. A change notifies Contacts.CONTENT_URI.
 * Register it with Robolectric.setupContentProvider(SystemContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class SystemContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1, RAW = 2, RAW_ID = 3, DATA = 4, PHONES = 5, EMAILS = 6;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		sMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
		sMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_ID);
		sMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		sMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		sMatcher.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
				+ " account_type TEXT, dirty INTEGER)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 INTEGER)");
		return true;
	}

	private static String view(int code) {
		switch (code) {
		case CONTACTS:
			return "SELECT r._id AS _id, (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
					+ StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, EXISTS (SELECT 1 FROM data WHERE"
					+ " raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
					+ " FROM raw_contacts r";
		case PHONES:
			return "SELECT _id, raw_contact_id AS contact_id, data1 AS data1 FROM data WHERE mimetype = '"
					+ Phone.CONTENT_ITEM_TYPE + "'";
		case EMAILS:
			return "SELECT _id, raw_contact_id AS contact_id, data1 AS data1 FROM data WHERE mimetype = '"
					+ Email.CONTENT_ITEM_TYPE + "'";
		default:
			return "SELECT * FROM raw_contacts";
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = sMatcher.match(uri);
		if (code == RAW_ID) {
			selection = "_id = " + ContentUris.parseId(uri);
		}
		String columns = projection == null ? "*" : String.join(", ", projection);
		return mDb.rawQuery("SELECT " + columns + " FROM (" + view(code) + ")"
				+ (selection == null ? "" : " WHERE " + selection)
				+ (sortOrder == null ? "" : " ORDER BY " + sortOrder), selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDb.insert(sMatcher.match(uri) == DATA ? "data" : "raw_contacts", null, values);
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
