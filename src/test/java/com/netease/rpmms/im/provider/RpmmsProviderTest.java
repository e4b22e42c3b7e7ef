/*
 * Exercises the app's content provider only through the ContentResolver, after
 * PbHelper.ownProvider runs before each test. One test walks the four tables through their types,
 * inserts with an explicit _id, item and collection queries, deletes and an update read back with
 * raw SQL. Another checks that an insert notifies an open raw cursor, and the last plants an
 * outdated database file and expects the current columns to work.
 */
package com.netease.rpmms.im.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.netease.rpmms.PbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RpmmsProviderTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();

	@Before
	public void ownProvider() {
		PbHelper.ownProvider();
	}

	/**
	 * The count is read before closing, since a closed cursor cannot be read; closing here keeps
	 * the loops from leaving cursors open.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void eachTableAnswersItsUrisAndTypes() {
		Uri[] uris = { rpmms.Contact.CONTENT_URI, rpmms.Mobile.CONTENT_URI, rpmms.Email.CONTENT_URI, rpmms.Blacklist.CONTENT_URI };
		String[][] types = { { rpmms.Contact.CONTENT_TYPE, rpmms.Contact.CONTENT_ITEM_TYPE },
				{ rpmms.Mobile.CONTENT_TYPE, rpmms.Mobile.CONTENT_ITEM_TYPE },
				{ rpmms.Email.CONTENT_TYPE, rpmms.Email.CONTENT_ITEM_TYPE },
				{ rpmms.Blacklist.CONTENT_TYPE, rpmms.Blacklist.CONTENT_ITEM_TYPE } };
		// Per table, starting empty: inserting _id 7 and 8 gives 2 rows, the item URI for 7
		// matches 1 row and deletes 1, leaving 1.
		for (int i = 0; i < uris.length; i++) {
			assertEquals(types[i][0], cr.getType(uris[i]));
			assertEquals(types[i][1], cr.getType(ContentUris.withAppendedId(uris[i], 1)));
			ContentValues v = new ContentValues();
			v.put("_id", 7);
			Uri row = cr.insert(uris[i], v);
			assertEquals(7, ContentUris.parseId(row));
			// Same key, so the ContentValues now carries _id 8 instead of 7.
			v.put("_id", 8);
			cr.insert(uris[i], v);
			assertEquals(2, count(cr.query(uris[i], null, null, null, null)));
			assertEquals(1, count(cr.query(row, null, null, null, null)));
			assertEquals(1, cr.delete(row, null, null));
			assertEquals(1, count(cr.query(uris[i], null, null, null, null)));
		}
		ContentValues v = new ContentValues();
		v.put(rpmms.Mobile.MOBILE, "13800000001");
		Uri row = cr.insert(rpmms.Mobile.CONTENT_URI, v);
		v.put(rpmms.Mobile.STATE, 1);
		assertEquals(1, cr.update(row, v, null, null));
		// For CONTENT_URI_RAW the selection argument carries a whole SQL statement; its result
		// shows that the update through the item URI stored state 1.
		Cursor raw = cr.query(rpmms.CONTENT_URI_RAW, null, "SELECT state FROM mobile WHERE mobile = ?",
				new String[] { "13800000001" }, null);
		assertTrue(raw.moveToFirst());
		assertEquals(1, raw.getInt(0));
		raw.close();
	}

	@Test
	public void changesReachOpenCursors() {
		Cursor raw = cr.query(rpmms.CONTENT_URI_RAW, null, "SELECT * FROM contact", null, null);
		// A one-element array lets the anonymous observer set a flag that the test can read
		// afterwards.
		final boolean[] changed = { false };
		raw.registerContentObserver(new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		ContentValues v = new ContentValues();
		v.put(rpmms.Contact.NAME, "Alice");
		cr.insert(rpmms.Contact.CONTENT_URI, v);
		// Idling the main looper runs any change delivery posted there before the flag is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(changed[0]);
		raw.close();
	}

	@Test
	public void anOlderDatabaseIsRebuilt() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(rpmms.DATABASE_NAME), null);
		old.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY, fullname TEXT)");
		// One version behind rpmms.DATABASE_VERSION, with a contact table lacking the pinyin
		// column, so the insert below only succeeds if the provider rebuilds the table.
		old.setVersion(rpmms.DATABASE_VERSION - 1);
		old.close();
		ContentValues v = new ContentValues();
		v.put(rpmms.Contact.PINYIN, "zhangsan");
		cr.insert(rpmms.Contact.CONTENT_URI, v);
		assertEquals(1, count(cr.query(rpmms.Contact.CONTENT_URI, null, "pinyin = ?", new String[] { "zhangsan" }, null)));
	}
}
