/*
 * Keeps the first-copy flag in a private shared preferences file; it reads false until
 * SetContactsCopyed stores true.
 */
package com.netease.rpmms.email.activity.setup;

import android.content.Context;

/**
 * Whether the first copy of contacts from the phone is done. Until it is, a copy takes every
 * phone contact; after it, the account rule applies.
 */
public class PbFirstCopyFrom {
	private static final String FILE_NAME = "rpmms_setting_data";
	private static final String CONTACTS_COPYED = "contacts_copyed";

	public static boolean GetContactsCopyed(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(CONTACTS_COPYED, false);
	}

	public static void SetContactsCopyed(Context context, boolean copyed) {
		// commit writes synchronously, so a read right after this call sees the new value.
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(CONTACTS_COPYED, copyed).commit();
	}
}
