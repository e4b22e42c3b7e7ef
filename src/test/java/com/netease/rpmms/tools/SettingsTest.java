/*
 * Checks the settings screens: which tabs SettingTabHost shows and selects, how it reacts to the
 * message switch in the system tab, and the mail, message, phone book and push-time screens with
 * the preferences they store. open() starts SettingTabHost through its static starter from a plain
 * activity and builds the recorded intent, so the host gets the intent the app itself sends.
 * tabs() reads each tag by selecting its index, so it leaves the last tab selected; tests check
 * the current tab before calling it.
 */
package com.netease.rpmms.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TabWidget;
import android.widget.TextView;

import com.netease.rpmms.R;
import com.netease.rpmms.loginex.AccountConfigEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private ActivityController<SettingTabHost> open(String tag) {
		// A bare activity serves as the caller, since only the intent it is asked to start is
		// needed.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		SettingTabHost.actionHandleSettingTabHost(from, tag);
		return Robolectric.buildActivity(SettingTabHost.class, shadowOf(from).getNextStartedActivity()).setup();
	}

	private static List<String> tabs(SettingTabHost host) {
		List<String> tags = new ArrayList<String>();
		TabWidget widget = host.mTabHost.getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++) {
			// Selecting each index is how its tag is read; the earlier selection is not restored
			// afterwards.
			host.mTabHost.setCurrentTab(i);
			tags.add(host.mTabHost.getCurrentTabTag());
		}
		return tags;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsInOrderAndAskedTabSelected() {
		SettingTabHost host = open(SettingTabHost.TAB_TAG_MAIL).get();
		// The asked tab is selected, and with default preferences all four tabs are present.
		assertEquals(SettingTabHost.TAB_TAG_MAIL, host.mTabHost.getCurrentTabTag());
		assertEquals(Arrays.asList(SettingTabHost.TAB_TAG_MSG, SettingTabHost.TAB_TAG_MAIL,
				SettingTabHost.TAB_TAG_PHONEBOOK, SettingTabHost.TAB_TAG_SYS), tabs(host));
	}

	@Test
	public void absentTabsFallBackToSystem() {
		// With the message function off the message tab is missing, and asking for it selects the
		// system tab instead.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(SettingActivity.MSG_FUNCTION_PREFERENCE, false).commit();
		SettingTabHost host = open(SettingTabHost.TAB_TAG_MSG).get();
		assertEquals(SettingTabHost.TAB_TAG_SYS, host.mTabHost.getCurrentTabTag());

		// The enterprise flag also drops the phone book tab; the message preference set above
		// still holds, so only mail and system remain.
		AccountConfigEx.setEnterpriseFlag(app, true);
		host = open(SettingTabHost.TAB_TAG_PHONEBOOK).get();
		assertEquals(SettingTabHost.TAB_TAG_SYS, host.mTabHost.getCurrentTabTag());
		assertEquals(Arrays.asList(SettingTabHost.TAB_TAG_MAIL, SettingTabHost.TAB_TAG_SYS), tabs(host));
	}

	@Test
	public void recreateKeepsTheTabAndTheViews() {
		ActivityController<SettingTabHost> c = open(SettingTabHost.TAB_TAG_SYS);
		c.get().mTabHost.setCurrentTabByTag(SettingTabHost.TAB_TAG_PHONEBOOK);
		Bundle saved = new Bundle();
		// The test expects the saved state to include the view hierarchy, and the phone book tab
		// to be current again after recreate.
		c.saveInstanceState(saved);
		assertNotNull(saved.getBundle("android:viewHierarchyState"));
		c.recreate();
		assertEquals(SettingTabHost.TAB_TAG_PHONEBOOK, c.get().mTabHost.getCurrentTabTag());
	}

	@Test
	public void systemSwitchRemovesAndRestoresMessageTab() {
		SettingTabHost host = open(SettingTabHost.TAB_TAG_SYS).get();
		SysSettingActivity sys = (SysSettingActivity) host.getLocalActivityManager().getActivity(SettingTabHost.TAB_TAG_SYS);
		// The first row of the system list turns the message setting off; idling runs anything
		// posted to the main looper before the checks.
		sys.getListView().performItemClick(null, 0, 0);
		idle();
		assertFalse(SettingActivity.getEnbaleMsgSetting(app));
		assertEquals(Arrays.asList(SettingTabHost.TAB_TAG_MAIL, SettingTabHost.TAB_TAG_PHONEBOOK,
				SettingTabHost.TAB_TAG_SYS), tabs(host));

		// Mail is selected before the second click, so the check below shows that restoring the
		// message tab moves the selection to the system tab.
		host.mTabHost.setCurrentTabByTag(SettingTabHost.TAB_TAG_MAIL);
		sys.getListView().performItemClick(null, 0, 0);
		idle();
		assertTrue(SettingActivity.getEnbaleMsgSetting(app));
		assertEquals(SettingTabHost.TAB_TAG_SYS, host.mTabHost.getCurrentTabTag());
		assertEquals(SettingTabHost.TAB_TAG_MSG, tabs(host).get(0));
	}

	@Test
	public void mailTabOpensPushWindow() {
		MailSettingActivity mail = Robolectric.buildActivity(MailSettingActivity.class).setup().get();
		mail.getListView().performItemClick(null, 0, 0);
		Intent next = shadowOf(mail).getNextStartedActivity();
		assertEquals(PushmailSettingActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void messageModeHidesAndShowsNotification() {
		MsgSettingActivity msg = Robolectric.buildActivity(MsgSettingActivity.class).setup().get();
		ListPreference mode = (ListPreference) msg.findPreference("sms_fuction_preference");
		assertNotNull(msg.findPreference("smsnotification_preference_new"));

		// Calling the listener directly bypasses ListPreference, so the value 2 seen afterwards
		// was set by the listener even though it returns false; mode 2 removes the notification
		// entry, and a newly built activity keeps it removed.
		assertFalse(mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "2"));
		assertEquals("2", mode.getValue());
		assertNull(msg.findPreference("smsnotification_preference_new"));
		msg = Robolectric.buildActivity(MsgSettingActivity.class).setup().get();
		assertNull(msg.findPreference("smsnotification_preference_new"));

		mode = (ListPreference) msg.findPreference("sms_fuction_preference");
		mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "1");
		assertNotNull(msg.findPreference("smsnotification_preference_new"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
				.getLong(SettingActivity.CAPTURE_SMS_DATE, 0) > 0);
	}

	@Test
	public void bindAccountFollowsTheList() {
		// Accounts are added through the application's AccountManager; the phone book tab runs
		// inside the host and must see the same ones.
		shadowOf(AccountManager.get(app)).addAccount(new Account("a@x.com", "com.x"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("b@y.com", "com.y"));
		SettingTabHost host = open(SettingTabHost.TAB_TAG_PHONEBOOK).get();
		PbSettingAcitivity pb = (PbSettingAcitivity) host.getLocalActivityManager().getActivity(SettingTabHost.TAB_TAG_PHONEBOOK);
		ListPreference list = (ListPreference) pb.findPreference(PbSettingAcitivity.SYS_CONTACT_ACCOUNT_PREFERENCE);
		String notBinding = app.getString(R.string.not_binding);
		assertEquals(Arrays.asList("a@x.com", "b@y.com", notBinding, app.getString(R.string.not_sync_sys_contact)),
				Arrays.asList(list.getEntries()));
		// With no choice stored the bind account reads as not_binding, and getBindAccount returns
		// true while writing nothing to the parcel.
		assertEquals(notBinding, SettingActivity.getSysContactBindAccount(app));
		Parcel p = Parcel.obtain();
		assertTrue(PbSettingAcitivity.getBindAccount(pb, p));
		assertEquals(0, p.dataSize());

		pb.getListView().performItemClick(null, 0, 0);
		idle();
		// The first row opens a list dialog; item 1 is the second account, whose name and then
		// type are written to the parcel.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("b@y.com", list.getSummary());
		p = Parcel.obtain();
		assertTrue(PbSettingAcitivity.getBindAccount(pb, p));
		assertEquals("b@y.com", p.readString());
		assertEquals("com.y", p.readString());

		list.setValue(app.getString(R.string.not_sync_sys_contact));
		assertFalse(PbSettingAcitivity.getBindAccount(app, Parcel.obtain()));

		SettingActivity.setSysContactBindAccount(app, "gone@163.com");
		// A stored name that matches no account also gives false, and the stored choice is reset
		// to not-sync.
		assertFalse(PbSettingAcitivity.getBindAccount(app, Parcel.obtain()));
		assertEquals(app.getString(R.string.not_sync_sys_contact), list.getSharedPreferences()
				.getString(PbSettingAcitivity.SYS_CONTACT_ACCOUNT_PREFERENCE, null));
	}

	/**
	 * Sets the latest TimePickerDialog's time and presses its positive button, as a user
	 * confirming the time would.
	 */
	private static void pick(int hour, int minute) {
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void pushWindowSavesOrDiscards() {
		PushmailSettingActivity push = Robolectric.buildActivity(PushmailSettingActivity.class).setup().get();
		push.findViewById(R.id.btnsetstarttime).performClick();
		pick(8, 5);
		push.findViewById(R.id.btnendtime).performClick();
		pick(20, 30);
		assertEquals("Start: 08:05", ((TextView) push.findViewById(R.id.starttime)).getText().toString());
		// Cancel discards the picked times: the stored start hour remains 0.
		push.findViewById(R.id.btnCancel).performClick();
		assertEquals(0, PushmailSettingActivity.getStartHour(app));

		push = Robolectric.buildActivity(PushmailSettingActivity.class).setup().get();
		push.findViewById(R.id.btnendtime).performClick();
		pick(20, 30);
		push.findViewById(R.id.btnSave).performClick();
		assertTrue(push.isFinishing());
		assertEquals(20, PushmailSettingActivity.getEndHour(app));
		assertEquals(30, PushmailSettingActivity.getEndMinute(app));
	}

	private static void window(Context c, int startHour, int endHour, int minute) {
		// Adding 24 before the modulo wraps hours out of range: with h 0, h-1 becomes 23; with h
		// 23, h+1 becomes 0 and h+2 becomes 1. Both ends share the current minute.
		PushmailSettingActivity.setStartHour(c, (startHour + 24) % 24);
		PushmailSettingActivity.setStartMinute(c, minute);
		PushmailSettingActivity.setEndHour(c, (endHour + 24) % 24);
		PushmailSettingActivity.setEndMinute(c, minute);
	}

	@Test
	public void pushOnlyInsideTheWindow() {
		Calendar now = Calendar.getInstance();
		int h = now.get(Calendar.HOUR_OF_DAY);
		int m = now.get(Calendar.MINUTE);
		// Now lies between an hour before and an hour after, so push is allowed.
		window(app, h - 1, h + 1, m);
		assertTrue(PushmailSettingActivity.isNeedPush(app));
		window(app, h + 1, h + 2, m);
		assertFalse(PushmailSettingActivity.isNeedPush(app));
		// Start after end spans midnight and covers every hour except the two around now, so push
		// is refused; equal start and end is refused as well.
		window(app, h + 1, h - 1, m);
		assertFalse(PushmailSettingActivity.isNeedPush(app));
		window(app, h, h, m);
		assertFalse(PushmailSettingActivity.isNeedPush(app));
	}
}
