/*
 * Drives the phone book list end to end on a fresh provider per test. Contacts are seeded through
 * PbHelper.add or the provider directly, then titles, rows, prompts, checked state and the
 * database are checked. Changes that go through the contact service finish on another thread, so
 * those tests poll with waitFor for the title or a toast. Steps that touch only the UI are checked
 * at once.
 */
package com.netease.rpmms.im.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms.PbHelper;
import com.netease.rpmms.R;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.provider.ContactDBTransaction;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.loginex.AccountConfigEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static com.netease.rpmms.PbHelper.add;
import static com.netease.rpmms.PbHelper.back;
import static com.netease.rpmms.PbHelper.blockService;
import static com.netease.rpmms.PbHelper.contextItem;
import static com.netease.rpmms.PbHelper.title;
import static com.netease.rpmms.PbHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PbContactListTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void ownProvider() {
		PbHelper.ownProvider();
	}

	private PbContactListActivity open() {
		return Robolectric.buildActivity(PbContactListActivity.class).setup().get();
	}

	private static View row(PbContactListActivity a, int position) {
		ListView list = a.getListView();
		// A fresh row from the adapter shows its bound views without relying on which children the
		// ListView has made.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int icon(View row, int id) {
		// Icons are compared by the drawable resource id the ImageView was created from.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void search(PbContactListActivity a, String key) {
		((EditText) a.findViewById(R.id.pbSearchEdit)).setText(key);
	}

	@Test
	public void listShowsValidContactsByPinyinWithHeadersAndIcons() {
		add(app, "张三", "13800000001");
		add(app, "Bob", "13900000002");
		add(app, "Alice", "alice@x.com");
		Contact gone = add(app, "Abe", "13700000000");
		// Deleting Abe by id and adding Other under account 99 leave rows the list must not show,
		// so the title counts 3.
		ContactDBTransaction.applyBatchContact(app, null, null, Arrays.asList(gone.getId()), 1);
		Contact other = new Contact();
		other.setName("Other");
		ContactDBTransaction.applyBatchContact(app, Arrays.asList(other), null, null, 99);
		ContentValues registered = new ContentValues();
		registered.put(rpmms.Mobile.STATE, rpmms.Mobile.STATE_IM);
		// Setting STATE_IM on 张三's number and blacklisting Bob's under account 1 give the three
		// icons checked below. Alice, with only an email, keeps the unregistered icon.
		app.getContentResolver().update(rpmms.Mobile.CONTENT_URI, registered, "mobile = ?", new String[] { "13800000001" });
		ContentValues black = new ContentValues();
		black.put(rpmms.Blacklist.MOBILE, "13900000002");
		black.put(rpmms.Blacklist.BELONGTOACCOUNT, 1);
		app.getContentResolver().insert(rpmms.Blacklist.CONTENT_URI, black);

		PbContactListActivity a = open();
		assertEquals("Phone book(3)", title(a));
		// Rows sort by pinyin, so 张三 (zhangsan) comes last, and each row shows its own letter
		// header.
		String[] names = { "Alice", "Bob", "张三" };
		String[] heads = { "A", "B", "Z" };
		int[] icons = { R.drawable.ic_unregister, R.drawable.ic_unreg_black, R.drawable.ic_register };
		for (int i = 0; i < 3; i++) {
			View row = row(a, i);
			assertEquals(names[i], text(row, R.id.pb_name));
			assertEquals(heads[i], text(row, R.id.msg_contact_head_txt));
			assertEquals(View.VISIBLE, row.findViewById(R.id.msg_contact_head).getVisibility());
			assertEquals(icons[i], icon(row, R.id.pb_img));
		}
	}

	@Test
	public void emptyListShowsThePrompt() {
		// With no contacts the list is hidden and a prompt replaces it. Its text depends on the
		// search text and the enterprise flag.
		PbContactListActivity a = open();
		TextView prompt = (TextView) a.findViewById(R.id.listprompt);
		assertEquals(View.GONE, a.getListView().getVisibility());
		assertEquals(app.getString(R.string.prompt_download_phone_contact), prompt.getText().toString());
		search(a, "x");
		assertEquals(app.getString(R.string.search_no_match), prompt.getText().toString());
		// The flag is read when the prompt refreshes, so clearing the search after setting it
		// shows the enterprise prompt without reopening.
		AccountConfigEx.setEnterpriseFlag(app, true);
		search(a, "");
		assertEquals(app.getString(R.string.prompt_download_phone_contact_company), prompt.getText().toString());
	}

	@Test
	public void searchMatchesNamePinyinLettersAndNumbers() {
		add(app, "张三", "13800000001");
		add(app, "Bob", "bob@x.com");
		PbContactListActivity a = open();
		// Each key reaches 张三 through a different field: the name, the full pinyin, the initials
		// and part of the number.
		for (String key : new String[] { "张", "zhang", "zs", "38000" }) {
			search(a, key);
			assertEquals(key, "Phone book(1)", title(a));
			assertEquals("张三", text(row(a, 0), R.id.pb_name));
		}
		search(a, "");
		assertEquals("Phone book(2)", title(a));
	}

	@Test
	public void checkBoxesAndFooterPanel() {
		add(app, "Alice");
		add(app, "Bob");
		PbContactListActivity a = open();
		View footer = a.findViewById(R.id.footer_organize);
		View row = row(a, 1);
		// Checking one box shows the footer. Select all and deselect all then update mCheckedList
		// and every row's box together.
		row.findViewById(R.id.pb_chb).performClick();
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals(R.drawable.file_select, icon(row, R.id.pb_chb));
		a.findViewById(R.id.btn_select_all).performClick();
		assertEquals(2, a.mCheckedList.size());
		assertEquals(R.drawable.file_select, icon(row(a, 0), R.id.pb_chb));
		a.findViewById(R.id.btn_disselect_all).performClick();
		assertTrue(a.mCheckedList.isEmpty());
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(R.drawable.file_un_select, icon(row(a, 0), R.id.pb_chb));
	}

	@Test
	public void rowTapOpensDetail() {
		add(app, "Alice", "13800000001", "alice@x.com");
		PbContactListActivity a = open();
		// A plain tap starts the detail screen; its Intent is replayed into a built activity to
		// check what it shows.
		a.getListView().performItemClick(null, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		MsgContactDetailActivity detail = Robolectric.buildActivity(MsgContactDetailActivity.class, next).setup().get();
		assertEquals("Alice", text(detail.getWindow().getDecorView(), R.id.detail_name));
		assertEquals("13800000001", text(detail.getWindow().getDecorView(), R.id.detail_numbers));
		assertEquals("alice@x.com", text(detail.getWindow().getDecorView(), R.id.detail_emails));
	}

	private MsgContactEditActivity edit(PbContactListActivity a) {
		return Robolectric.buildActivity(MsgContactEditActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	private static void type(MsgContactEditActivity e, String name, String numbers) {
		((EditText) e.findViewById(R.id.edit_name)).setText(name);
		((EditText) e.findViewById(R.id.edit_numbers)).setText(numbers);
		e.findViewById(R.id.btn_save).performClick();
	}

	@Test
	public void newAndEditSaveTheContact() {
		PbContactListActivity a = open();
		// Options item 11 is expected to open the editor. A blank name is rejected with a toast
		// and leaves it open.
		a.onOptionsItemSelected(new RoboMenuItem(11));
		MsgContactEditActivity e = edit(a);
		type(e, " ", "13700000003");
		assertFalse(e.isFinishing());
		assertEquals(app.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		// Numbers go one per line, so two lines give two mobile addresses.
		type(e, "李四", "13700000003\n13700000004");
		assertTrue(e.isFinishing());
		// The editor finishes at once but the save runs on the service, so the test waits for the
		// title before reading the database.
		waitFor(() -> title(a).equals("Phone book(1)"));
		Contact ct = RpmmsContactListManager.getContactByName(app, "李四", 1);
		assertEquals("lisi", ct.getPinyin());
		assertEquals("ls", ct.getFirstLetter());
		assertEquals(2, ct.getMobileAddress().size());
		assertTrue(ct.isLog());

		// Context item 1 edits the same contact. Its id is kept, so the old name no longer
		// resolves, while that id carries the new pinyin and one number.
		a.onContextItemSelected(contextItem(a, 1, 0));
		type(edit(a), "李五", "13700000003");
		assertNull(RpmmsContactListManager.getContactByName(app, "李四", 1));
		ct = RpmmsContactListManager.getContactByUID(app, ct.getId());
		assertEquals("liwu", ct.getPinyin());
		assertEquals(1, ct.getMobileAddress().size());
		// The visible row changes only after the service reports back.
		waitFor(() -> text(row(a, 0), R.id.pb_name).equals("李五"));
	}

	private static void ok() {
		// Clicks OK on the confirmation, then idles so the posted work starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deleteOneAndChecked() {
		Contact alice = add(app, "Alice");
		add(app, "Bob");
		add(app, "Carl");
		PbContactListActivity a = open();
		a.onContextItemSelected(contextItem(a, 2, 0));
		row(a, 1); // the list binds another row before OK
		ok();
		// A toast, then the new count, mark the end. The contact leaves lookups, but its row stays
		// with valid = 0 and islog = 1.
		waitFor(() -> app.getString(R.string.delete_complete).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> title(a).equals("Phone book(2)"));
		assertNull(RpmmsContactListManager.getContactByUID(app, alice.getId()));
		try (android.database.Cursor c = app.getContentResolver().query(rpmms.Contact.CONTENT_URI, null,
				"_id = " + alice.getId() + " AND valid = 0 AND islog = 1", null, null)) {
			assertEquals(1, c.getCount());
		}

		// Checking both remaining rows and choosing options item 12 deletes all checked contacts
		// and empties mCheckedList.
		row(a, 0).findViewById(R.id.pb_chb).performClick();
		row(a, 1).findViewById(R.id.pb_chb).performClick();
		a.onOptionsItemSelected(new RoboMenuItem(12));
		ok();
		waitFor(() -> title(a).equals("Phone book(0)"));
		assertTrue(a.mCheckedList.isEmpty());
	}

	@Test
	public void backCancelsDelete() throws Exception {
		add(app, "Alice");
		PbContactListActivity a = open();
		// Holding the service first keeps the delete queued while Back is pressed on its progress
		// dialog.
		CountDownLatch gate = blockService(app);

		a.onContextItemSelected(contextItem(a, 2, 0));
		ok();
		Dialog progress = back();
		// The gate opens only after Back, so the service reaches a task already cancelled: cancel
		// toast, closed dialog, contact kept.
		gate.countDown();
		waitFor(() -> app.getString(R.string.user_cancled).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		assertNotNull(RpmmsContactListManager.getContactByName(app, "Alice", 1));
	}

	@Test
	public void pinyinAndMobileNumberRules() {
		// A space ends the Latin word and each Chinese character adds its own initial: "Bob 张三"
		// gives "bzs".
		assertEquals(Arrays.asList("bobzhangsan", "bzs"),
				Arrays.asList(com.netease.rpmms.utils.pinyin.PinYin1.getInstance().getPinYin("Bob 张三")));
		assertNull(com.netease.rpmms.utils.pinyin.PinYin1.getInstance().getPinYin(""));
		// A leading "+86" is stripped. 13800000001 counts as mobile, while a number starting 12
		// and one of only 10 digits do not.
		assertEquals("13800000001", PbNumOrMailSelect.PhoneNumberCheck.RemovePlus86("+8613800000001"));
		assertTrue(PbNumOrMailSelect.PhoneNumberCheck.IsMobileNumber("13800000001"));
		assertFalse(PbNumOrMailSelect.PhoneNumberCheck.IsMobileNumber("12800000001"));
		assertFalse(PbNumOrMailSelect.PhoneNumberCheck.IsMobileNumber("1380000000"));
	}
}
