/*
 * Static accessors over the default shared preferences. Nothing is cached, so every call reads or
 * writes the store itself, and a committed write is seen by the next read.
 */
package com.netease.rpmms.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The static settings that the screens share. Each value lives in the default shared preferences
 * under the key of the preference that edits it, so the settings screens and these getters read
 * one store.
 */
public class SettingActivity {
	public static final String MSG_FUNCTION_PREFERENCE = "msg_function_preference";
	public static final String CAPTURE_SMS_DATE = "capture_sms_date";
	public static final String CONTACT_SERVER = "contact_server";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Whether the message function is on; SysSettingActivity switches it.
	 */
	public static boolean getEnbaleMsgSetting(Context context) {
		// Defaults to true: until the switch is first stored, the message function counts as on.
		return prefs(context).getBoolean(MSG_FUNCTION_PREFERENCE, true);
	}

	public static void saveSetCaptureSmsDate(Context context, long date) {
		prefs(context).edit().putLong(CAPTURE_SMS_DATE, date).commit();
	}

	/**
	 * The contact server's sync address: this machine unless the setting points elsewhere.
	 */
	public static String getContactServer(Context context) {
		// The default applies only while nothing is stored under CONTACT_SERVER.
		return prefs(context).getString(CONTACT_SERVER, "http://127.0.0.1:8099/sync");
	}

	public static String getSysContactBindAccount(Context context) {
		// Null until an account is bound; the key is the one PbSettingAcitivity's preference
		// writes.
		return prefs(context).getString(PbSettingAcitivity.SYS_CONTACT_ACCOUNT_PREFERENCE, null);
	}

	public static void setSysContactBindAccount(Context context, String account) {
		// Putting null removes the key, so the getter returns null again afterwards.
		prefs(context).edit().putString(PbSettingAcitivity.SYS_CONTACT_ACCOUNT_PREFERENCE, account).commit();
	}
}
