/*
 * Runs the phone book's sync end to end under Robolectric against a ContactServer on loopback.
 * Before each test the provider is set up through PbHelper and a new server is started; its URL
 * goes into the contact-server preference before any activity is built, and the server stops after
 * the test. sync() presses menu item 17, builds the PbSync screen that press started and waits for
 * its final text. The main test makes three rounds against one server: upload, restore into
 * emptied tables, then a stale local edit together with a delete.
 */
package com.netease.rpmms.im.app;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.netease.rpmms.PbHelper;
import com.netease.rpmms.R;
import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.stubs.ContactServer;
import com.netease.rpmms.tools.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import static com.netease.rpmms.PbHelper.add;
import static com.netease.rpmms.PbHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PbSyncTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so every test starts with a server that holds no
	 * accounts.
	 */
	private final ContactServer server = new ContactServer();

	@Before
	public void server() throws Exception {
		PbHelper.ownProvider();
		// Port 0 lets the system pick a free port; start returns it, and point stores it before
		// any activity reads the preference.
		point(server.start(0));
	}

	@After
	public void stop() {
		server.stop();
	}

	private void point(int port) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(SettingActivity.CONTACT_SERVER, "http://127.0.0.1:" + port + "/sync").commit();
	}

	private String sync(PbContactListActivity a) {
		a.onOptionsItemSelected(new RoboMenuItem(17));
		// Robolectric only records the activities an activity starts, so the intent from the menu
		// press is taken here and built into a running PbSync.
		PbSync s = Robolectric.buildActivity(PbSync.class, shadowOf(a).getNextStartedActivity()).setup().get();
		final TextView text = (TextView) s.findViewById(R.id.screen_text);
		// The text is read once it differs from the syncing string; the tests then compare it with
		// the result or the error string.
		waitFor(() -> !text.getText().toString().equals(app.getString(R.string.syncing)));
		return text.getText().toString();
	}

	private void newInstall() {
		// Empties both tables, so the next sync or restore can only get contacts from the server.
		app.getContentResolver().delete(rpmms.Mobile.CONTENT_URI, null, null);
		app.getContentResolver().delete(rpmms.Contact.CONTENT_URI, null, null);
	}

	@Test
	public void syncSendsChangesAndRestoresTheBook() throws Exception {
		add(app, "Alice", "13800000001");
		add(app, "Bob", "13800000002");
		PbContactListActivity a = Robolectric.buildActivity(PbContactListActivity.class).setup().get();
		// First round: both local contacts are sent, and the result string is formatted with 2 and
		// 0.
		assertEquals(app.getString(R.string.sync_result, 2, 0), sync(a));

		newInstall();
		// Polls until the restore has put both contacts back; Bob must come back with his number.
		ContactDB.DoContactSyncAuto(app);
		waitFor(() -> RpmmsContactListManager.getAllContacts(app, 1).length == 2);
		Contact bob = RpmmsContactListManager.getContactByName(app, "Bob", 1);
		assertFalse(bob.isLog());
		assertEquals("13800000002", bob.getMobileAddress().get(0).getFullName());

		ContentValues older = new ContentValues();
		older.put(rpmms.Contact.VERSION, 0);
		older.put(rpmms.Contact.NAME, "Old");
		// Locally Alice gets version 0 and the name Old; after the next sync the test expects the
		// server's Alice to have replaced that row.
		app.getContentResolver().update(rpmms.Contact.CONTENT_URI, older, "name = ?", new String[] { "Alice" });
		RpmmsApp.getApplication(app).getConnection().getRpmmsContactListManager().doDeleteContacts(new long[] { bob.getId() });
		waitFor(() -> RpmmsContactListManager.getContactByName(app, "Bob", 1) == null);
		// Second round, with Bob deleted locally and Alice edited, reports 1 and 1.
		assertEquals(app.getString(R.string.sync_result, 1, 1), sync(a));
		assertEquals("Alice", RpmmsContactListManager.getAllContacts(app, 1)[0].getName());

		newInstall();
		// Third round from empty tables reports 0 and 1 and Bob stays absent, so the server kept
		// the deletion sent in the second round.
		assertEquals(app.getString(R.string.sync_result, 0, 1), sync(a));
		assertNull(RpmmsContactListManager.getContactByName(app, "Bob", 1));
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		// A server is started only to learn a free port, then stopped, so the sync URL points
		// where nothing listens.
		ContactServer gone = new ContactServer();
		point(gone.start(0));
		gone.stop();
		PbContactListActivity a = Robolectric.buildActivity(PbContactListActivity.class).setup().get();
		assertEquals(app.getString(R.string.sync_error), sync(a));
	}

	@Test
	public void syncMenuNeedsSignInAndAllowance() {
		PbContactListActivity a = Robolectric.buildActivity(PbContactListActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		// The item starts enabled; after onSignedIn(1, 205, false), and again after onSignedIn(1,
		// 200, true), it is disabled.
		assertTrue(menu.findItem(17).isEnabled());
		RpmmsApp.getApplication(app).onSignedIn(1, 205, false);
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(17).isEnabled());
		RpmmsApp.getApplication(app).onSignedIn(1, 200, true);
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(17).isEnabled());
	}
}
