/*
 * Tests the list's per-row context menu actions. Each test seeds one contact, opens the list and
 * selects an item on row 0. It then checks the next started Intent or the dialog shown. With the
 * message function off, message and card sending go to the system SMS app instead of in-app
 * screens.
 */
package com.netease.rpmms.im.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.netease.rpmms.PbHelper;
import com.netease.rpmms.R;
import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms.tools.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static com.netease.rpmms.PbHelper.add;
import static com.netease.rpmms.PbHelper.contextItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PbActionsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void ownProvider() {
		PbHelper.ownProvider();
	}

	/** Opens the list on one contact and picks a context menu item of its row. */
	private PbContactListActivity act(int item, String... addresses) {
		add(app, "Alice", addresses);
		// setup creates, starts and resumes the activity, so the list is filled before the row is
		// built.
		PbContactListActivity a = Robolectric.buildActivity(PbContactListActivity.class).setup().get();
		// Row 0 is the only row, since each test gets its own provider holding one contact.
		a.onContextItemSelected(contextItem(a, item, 0));
		return a;
	}

	private static Intent next(PbContactListActivity a) {
		// getNextStartedActivity removes the Intent it returns, so a later call sees only Intents
		// started after it.
		return shadowOf(a).getNextStartedActivity();
	}

	private void messagesOff() {
		// Writes the key that getEnbaleMsgSetting reads. The second selection in each test shows
		// the activity reads it again on every menu action.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(SettingActivity.MSG_FUNCTION_PREFERENCE, false).commit();
	}

	@Test
	public void callPicksAmongSeveralNumbers() {
		PbContactListActivity a = act(3, "13800000001", "13800000002");
		// Two numbers bring up a chooser; entry 1 is the second number, which the call Intent must
		// carry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent call = next(a);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:13800000002"), call.getData());
	}

	@Test
	public void messageOpensChatOrTheSmsApp() {
		PbContactListActivity a = act(4, "13800000001");
		Intent chat = next(a);
		assertEquals(NewChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13800000001", chat.getStringExtra(NewChatActivity.EXTRA_NUMBER));
		messagesOff();
		a.onContextItemSelected(contextItem(a, 4, 0));
		Intent sms = next(a);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:13800000001"), sms.getData());
	}

	@Test
	public void mailGoesToAddressesAndMobileMailboxes() {
		// Four addresses yield a two-entry chooser. Picking entry 1 must put only that mailbox,
		// labelled with the name, into the compose Intent.
		PbContactListActivity a = act(5, "+8613800000001", "010123", "alice@x.com", "13800000001@163.com");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, choice.getListView().getCount());
		choice.getListView().performItemClick(null, 1, 1);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the OK click run before the started Intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent compose = next(a);
		assertEquals(MessageCompose.class.getName(), compose.getComponent().getClassName());
		assertArrayEquals(new String[] { "Alice<13800000001@163.com>" }, compose.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void cardByImOpensSenderOrTheSmsApp() {
		PbContactListActivity a = act(6, "13800000001", "alice@x.com");
		// One card text, one field per line, goes to the in-app sender or, with messages off, to
		// the SMS app's sms_body.
		String card = "Name: Alice\nNumber: 13800000001\nEmail: alice@x.com\n";
		assertEquals(card, next(a).getStringExtra(SendMessageActivity.EXTRA_TEXT));
		messagesOff();
		a.onContextItemSelected(contextItem(a, 6, 0));
		assertEquals(card, next(a).getStringExtra("sms_body"));
	}

	@Test
	public void cardByMailAttachesTheVCard() {
		// External storage must be mounted with its folder present, or the vCard file could not be
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		PbContactListActivity a = act(7, "13800000001");
		Intent send = next(a);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File vcf = new File(Environment.getExternalStorageDirectory(), "Alice.vcf");
		assertEquals(Uri.fromFile(vcf), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(vcf.exists());
		MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, send).setup().get();
		// The compose screen shows the name, the attachment's file name, then the card text.
		assertEquals("Alice\nAlice.vcf\nName: Alice\nNumber: 13800000001\n",
				((TextView) compose.findViewById(R.id.screen_text)).getText().toString());
	}
}
