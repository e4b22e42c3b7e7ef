/*
 * Thin wrappers over android.util.Log, plus the path of the app's files folder.
 */
package com.netease.rpmms.im.service;

import android.util.Log;

import com.netease.rpmms.im.service.old.AndroidSystemService;

/**
 * The app's log, and its own folder.
 */
public class RpmmsLog {
	private static final String TAG = "rpmms";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Example: flag 3 logs "msg (3)".
	 */
	public static void e(String tag, String msg, int flag) {
		Log.e(tag, msg + " (" + flag + ")");
	}

	/**
	 * The app's own files folder, ending in "/".
	 */
	public static String getAppPath() {
		// AndroidSystemService's context must be set first; otherwise getContext returns null and
		// this call throws.
		return AndroidSystemService.getInstance().getContext().getFilesDir().getAbsolutePath() + "/";
	}
}
