/*
 * Serves four SQLite tables through one UriMatcher whose codes double as indices: code / 2 picks
 * the table in TABLES and the row of TYPES, and code % 2 picks a directory or a single row. query,
 * update and delete turn a row URI into an _id clause through where, while insert accepts only
 * directory URIs. DatabaseHelper creates the schema. applyBatch wraps the framework's
 * per-operation dispatch in one database transaction, so a batch from ContactDBTransaction commits
 * or rolls back as a whole. Each successful write notifies the URI it was given.
 */
package com.netease.rpmms.im.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The content provider behind the rpmms contract: the contact, mobile, email and blacklist tables,
 * each as a directory and as single rows, and raw queries. A change notifies the changed URI.
 */
public class RpmmsProvider extends ContentProvider {
	private static final String[] TABLES = { rpmms.Contact.TABLE_NAME, rpmms.Mobile.TABLE_NAME,
			rpmms.Email.TABLE_NAME, rpmms.Blacklist.TABLE_NAME };
	private static final String[][] TYPES = {
			{ rpmms.Contact.CONTENT_TYPE, rpmms.Contact.CONTENT_ITEM_TYPE },
			{ rpmms.Mobile.CONTENT_TYPE, rpmms.Mobile.CONTENT_ITEM_TYPE },
			{ rpmms.Email.CONTENT_TYPE, rpmms.Email.CONTENT_ITEM_TYPE },
			{ rpmms.Blacklist.CONTENT_TYPE, rpmms.Blacklist.CONTENT_ITEM_TYPE } };
	/** Match codes: 2 * table index for a directory, plus 1 for one row. */
	private static final int RAW = 100;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++) {
			// Example: Email has index 2, so "email" matches code 4 and "email/7" matches 5, and
			// getType then reads TYPES[2][1].
			sMatcher.addURI(rpmms.AUTHORITY, TABLES[i], 2 * i);
			sMatcher.addURI(rpmms.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
		}
		// 100 stays clear of the table codes while there are fewer than 50 tables, since the
		// highest code is 2 * 49 + 1 = 99.
		sMatcher.addURI(rpmms.AUTHORITY, rpmms.RAWQUERY, RAW);
	}

	private SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, rpmms.DATABASE_NAME, null, rpmms.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pinyin TEXT,"
					+ " firstletter TEXT, mobiledefault TEXT, mobilehotspot INTEGER DEFAULT 0,"
					+ " emailhotspot INTEGER DEFAULT 0, version INTEGER DEFAULT 0, serveruid INTEGER DEFAULT -1,"
					+ " valid INTEGER DEFAULT 1, unreadcount INTEGER DEFAULT 0, chattingmobile TEXT,"
					+ " islog INTEGER DEFAULT 0, belongtoaccount INTEGER)");
			db.execSQL("CREATE TABLE mobile (_id INTEGER PRIMARY KEY AUTOINCREMENT, mobile TEXT,"
					+ " state INTEGER DEFAULT 0, block INTEGER DEFAULT 0, belongtocontact INTEGER)");
			db.execSQL("CREATE TABLE email (_id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT,"
					+ " belongtocontact INTEGER, block INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE blacklist (_id INTEGER PRIMARY KEY AUTOINCREMENT, op INTEGER,"
					+ " mobile TEXT, belongtoaccount INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops all four tables and recreates them empty, so stored rows do not survive a
			// change of DATABASE_VERSION.
			for (String table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only creates the helper; SQLiteOpenHelper opens or creates the database file on the
		// first get…Database call.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	private static int match(Uri uri) {
		int code = sMatcher.match(uri);
		// Fails fast, so an unmatched code is never used as an index into TABLES.
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	/** Narrows a selection to the row that a /# URI names. */
	private static String where(int code, Uri uri, String selection) {
		if (code % 2 == 0) {
			return selection;
		}
		String row = "_id=" + ContentUris.parseId(uri);
		// Example: "mobile/7" with "state = 1" gives "_id=7 AND (state = 1)". The parentheses keep
		// an OR in the selection from escaping the row clause.
		return selection == null ? row : row + " AND (" + selection + ")";
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		int code = match(uri);
		// RAW has no MIME type.
		return code == RAW ? null : TYPES[code / 2][code % 2];
	}

	/**
	 * For CONTENT_URI_RAW the selection is the SQL statement and selectionArgs its parameters; its
	 * cursor follows every change under the authority.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c;
		if (code == RAW) {
			c = db.rawQuery(selection, selectionArgs);
			uri = Uri.parse("content://" + rpmms.AUTHORITY);
		} else {
			c = db.query(TABLES[code / 2], projection, where(code, uri, selection), selectionArgs, null, null, sortOrder);
		}
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		// Odd codes name one existing row, which insert cannot target.
		if (code == RAW || code % 2 == 1) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = mHelper.getWritableDatabase().insert(TABLES[code / 2], null, values);
		// SQLiteDatabase.insert returns -1 on failure. No change is then notified, and inside a
		// batch ContentProviderOperation turns the null into an OperationApplicationException,
		// which rolls the whole batch back.
		if (id < 0) {
			return null;
		}
		Uri row = ContentUris.withAppendedId(uri, id);
		// Observers of the directory URI are notified, not the new row URI.
		notifyChange(uri);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = mHelper.getWritableDatabase().update(TABLES[code / 2], values, where(code, uri, selection), selectionArgs);
		// Nothing is notified when no row matched.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = mHelper.getWritableDatabase().delete(TABLES[code / 2], where(code, uri, selection), selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/** A batch is applied whole or not at all. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// The inner insert, update and delete calls get the same database from the helper on this
		// thread, so they join this transaction.
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			// Reached only when every operation applied. An exception skips it, so endTransaction
			// rolls back.
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
}
