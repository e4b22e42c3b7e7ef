/*
 * Keeps one boolean, the enterprise flag, in its own private preferences file. Sign-in writes it
 * and screens read it. It reads false until a value is first written.
 */
package com.netease.rpmms.loginex;

import android.content.Context;

/**
 * The signed-in account's configuration, as the sign-in sets it.
 */
public class AccountConfigEx {
	private static final String FILE_NAME = "account_config";
	private static final String ENTERPRISE = "enterprise";

	public static boolean getEnterpriseFlag(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(ENTERPRISE, false);
	}

	public static void setEnterpriseFlag(Context context, boolean enterprise) {
		// commit writes at once, so a read right after this call sees the new value.
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(ENTERPRISE, enterprise).commit();
	}
}
