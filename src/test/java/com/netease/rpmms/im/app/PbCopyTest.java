/*
 * Tests copying between the app and the phone's system contacts, vCard export and import, and the
 * monitor that picks up new phone contacts. Each test gets a fresh app provider and a
 * SystemContactsProvider under the system contacts authority. It also gets a restarted monitor on
 * account 1 and one system account. Results come from the service thread and are awaited through
 * toasts, the title or listener messages.
 */
package com.netease.rpmms.im.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.netease.rpmms.PbHelper;
import com.netease.rpmms.R;
import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.activity.setup.PbFirstCopyFrom;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.service.RpmmsContactListListener;
import com.netease.rpmms.im.service.MonitorContacts;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.stubs.SystemContactsProvider;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.utils.vcard.VCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import static com.netease.rpmms.PbHelper.add;
import static com.netease.rpmms.PbHelper.back;
import static com.netease.rpmms.PbHelper.blockService;
import static com.netease.rpmms.PbHelper.title;
import static com.netease.rpmms.PbHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PbCopyTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The system account that the copy and bind rules check raw contacts against.
	 */
	private final Account account = new Account("a@163.com", "com.netease");

	@Before
	public void phone() throws Exception {
		// The monitor is a process-wide singleton: each test starts a new one on its own phone, as a
		// new process would.
		MonitorContacts.getInstance().stopMonitor();
		// Stopping the old monitor and then nulling the static mMonitor makes getInstance below
		// build a new one for this test's manager.
		Field monitor = MonitorContacts.class.getDeclaredField("mMonitor");
		monitor.setAccessible(true);
		monitor.set(null, null);
		// Both providers are registered before startMonitor, so the monitor and the copy code see
		// this test's databases.
		PbHelper.ownProvider();
		Robolectric.setupContentProvider(SystemContactsProvider.class, ContactsContract.AUTHORITY);
		MonitorContacts.getInstance().startMonitor(manager(), 1);
		shadowOf(AccountManager.get(app)).addAccount(account);
	}

	private RpmmsContactListManager manager() throws Exception {
		return (RpmmsContactListManager) RpmmsApp.getApplication(app).getConnection().getRpmmsContactListManager();
	}

	/** Adds a contact to the system contacts as a phone would, under an account or none. */
	private void phoneContact(String accountName, String name, String number) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// One raw contact is three operations: the raw row with its account name (null for local),
		// then name and phone rows whose raw contact id refers back to operation 0.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, accountName).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).build());
		app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	private PbContactListActivity open() {
		return Robolectric.buildActivity(PbContactListActivity.class).setup().get();
	}

	private void copyFrom(PbContactListActivity a, int item) {
		a.onOptionsItemSelected(new RoboMenuItem(13));
		// Options item 13 offers a list of sources; the test picks one by index and waits for the
		// copy-complete toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		waitFor(() -> app.getString(R.string.copy_complete).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void copyFromPhoneTakesAllFirstThenTheAccountRule() throws Exception {
		// The first copy takes both contacts, whatever their account. It records that a copy
		// happened and binds the account found. It stores "139-0000-0002" as "13900000002".
		phoneContact("a@163.com", "Bob", "139-0000-0002");
		phoneContact(null, "张三", "13800000001");
		PbContactListActivity a = open();
		copyFrom(a, 0);
		waitFor(() -> title(a).equals("Phone book(2)"));
		assertTrue(PbFirstCopyFrom.GetContactsCopyed(app));
		assertEquals("a@163.com", SettingActivity.getSysContactBindAccount(app));
		assertEquals("13900000002", RpmmsContactListManager.getContactByName(app, "Bob", 1)
				.getMobileAddress().get(0).getFullName());

		// With the binding cleared, copying with item 1 takes the local Dan but not Carl, whose
		// account raw contact must be judged on its own id despite the overlap.
		SettingActivity.setSysContactBindAccount(app, null);
		phoneContact(null, "张三", "13800000009"); // joins 张三: Carl's contact id is this raw contact's
		phoneContact("a@163.com", "Carl", "13900000003");
		phoneContact(null, "Dan", "13900000004");
		// One idle lets the monitor handle these inserts before the copy starts.
		waitFor(() -> true);
		copyFrom(a, 1);
		waitFor(() -> title(a).equals("Phone book(3)"));
		assertNotNull(RpmmsContactListManager.getContactByName(app, "Dan", 1));
		assertNull(RpmmsContactListManager.getContactByName(app, "Carl", 1));
	}

	@Test
	public void backCancelsCopyFromPhone() throws Exception {
		phoneContact(null, "张三", "13800000001");
		PbContactListActivity a = open();
		CountDownLatch gate = blockService(app);
		// The service is held before a source is chosen, so Back cancels the queued copy and 张三 is
		// never added.
		a.onOptionsItemSelected(new RoboMenuItem(13));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		back();
		gate.countDown();
		waitFor(() -> ImMessageInfo.getMessage(1016).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(RpmmsContactListManager.getContactByName(app, "张三", 1));
	}

	@Test
	public void copyToPhoneWritesCheckedContacts() {
		add(app, "Alice", "13800000001", "alice@x.com");
		PbContactListActivity a = open();
		// The contact is checked by adding its id to mCheckedList directly.
		a.mCheckedList.add(RpmmsContactListManager.getContactByName(app, "Alice", 1).getId());
		a.onOptionsItemSelected(new RoboMenuItem(14));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// That toast ends the copy. The contact then exists in the system contacts under the
		// test's account, with its name intact.
		waitFor(() -> app.getString(R.string.maybe_change_contact_display_setting).equals(ShadowToast.getTextOfLatestToast()));
		try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Alice", c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
			try (Cursor raw = app.getContentResolver().query(RawContacts.CONTENT_URI, null, null, null, null)) {
				assertTrue(raw.moveToFirst());
				assertEquals("a@163.com", raw.getString(raw.getColumnIndex(RawContacts.ACCOUNT_NAME)));
			}
		}
	}

	@Test
	public void exportThenImportMergesByName() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		Contact alice = add(app, "Alice", "13800000001", "alice@x.com");
		PbContactListActivity a = open();
		a.mCheckedList.add(alice.getId());
		a.onOptionsItemSelected(new RoboMenuItem(16));
		Intent next = shadowOf(a).getNextStartedActivity();
		PbExportActivity export = Robolectric.buildActivity(PbExportActivity.class, next).setup().get();
		// The export screen lists the files it wrote in the storage folder.
		String folder = Environment.getExternalStorageDirectory() + "/";
		assertTrue(((TextView) export.findViewById(R.id.screen_text)).getText().toString().contains(folder + "Alice.vcf"));

		Vector<String> none = new Vector<String>();
		// A second file with a lowercase name and another number gives the import two files.
		// Ending with one contact holding two numbers and one email shows that names merge
		// regardless of case and that repeated addresses are not added twice.
		assertNotNull(VCard.newInstance().exportVCF(none, new Vector<String>(Arrays.asList("13900000009")), "alice", folder));
		a.onOptionsItemSelected(new RoboMenuItem(15));
		PbImportActivity im = Robolectric.buildActivity(PbImportActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Options item 15 opens the import list, one entry per file found, and both entries are
		// checked.
		assertEquals(2, im.getListView().getCount());
		im.getListView().setItemChecked(0, true);
		im.getListView().setItemChecked(1, true);
		im.findViewById(R.id.btn_import).performClick();
		waitFor(() -> im.isFinishing());
		Contact merged = RpmmsContactListManager.getContactByName(app, "Alice", 1);
		assertEquals(2, merged.getMobileAddress().size());
		assertEquals(1, merged.getEmailAddress().size());
		assertEquals(1, RpmmsContactListManager.getAllContacts(app, 1).length);
		// Deleting succeeds only if the file was written under exactly this name.
		assertTrue(new File(folder + "alice.vcf").delete());
	}

	@Test
	public void unreadableFilesAreSkipped() throws Exception {
		final int[] done = { 0 };
		RpmmsContactListManager m = manager();
		m.addContactListListener(new RpmmsContactListListener() {
			public void onError(ImErrorInfo error) {
			}

			public void onMessage(int id, ImMessageInfo info) {
				// Counts messages with id 1020. VCard.importContactFile throws for the missing
				// file, and the import is still expected to report exactly one.
				done[0] += id == 1020 ? 1 : 0;
			}
		});
		m.doImportFileContact(new String[] { "/nonexistent.vcf" });
		waitFor(() -> done[0] == 1);
	}

	@Test
	public void monitorAddsNewPhoneContactsUnderTheBindRule() throws Exception {
		// With an account bound, the monitor adds only new phone contacts under that account.
		// Local stays out even though its raw contact id matches Bound's contact id.
		SettingActivity.setSysContactBindAccount(app, "a@163.com");
		phoneContact(null, "Local", "13800000001");
		phoneContact(null, "Local", "13800000009"); // joins Local: Bound's contact id is this raw contact's
		// Idles once so the monitor handles both Local inserts before Bound is added.
		waitFor(() -> true);
		phoneContact("a@163.com", "Bound", "13800000002");
		waitFor(() -> RpmmsContactListManager.getContactByName(app, "Bound", 1) != null);
		assertNull(RpmmsContactListManager.getContactByName(app, "Local", 1));
		// Contacts the monitor adds also get their lowercase pinyin.
		assertEquals("bound", RpmmsContactListManager.getContactByName(app, "Bound", 1).getPinyin());
	}

	@Test
	public void monitorKeepsContactsOfABusyChangeForTheNext() throws Exception {
		SettingActivity.setSysContactBindAccount(app, "a@163.com");
		// Holding the service first means the monitor's work for these inserts queues behind the
		// closed gate.
		CountDownLatch gate = blockService(app);
		phoneContact("a@163.com", "Xu", "13800000001");
		phoneContact("a@163.com", "Yu", "13800000002");
		phoneContact(null, "Zu", "13800000003");
		waitFor(() -> true);
		final boolean[] xuAdded = { false };
		// Notes a 1028 message that arrives once Xu is stored; only then is the next change made.
		manager().addContactListListener(new RpmmsContactListListener() {
			public void onError(ImErrorInfo error) {
			}

			public void onMessage(int id, ImMessageInfo info) {
				xuAdded[0] |= id == 1028 && RpmmsContactListManager.getContactByName(app, "Xu", 1) != null;
			}
		});
		gate.countDown();
		waitFor(() -> xuAdded[0]);
		// Yu must appear after Wu's change: contacts not handled during the busy change are
		// carried into the next one.
		phoneContact("a@163.com", "Wu", "13800000004");
		waitFor(() -> RpmmsContactListManager.getContactByName(app, "Yu", 1) != null);
	}
}
