/*
 * Singleton, created eagerly, that stores one Context for code that has none of its own.
 */
package com.netease.rpmms.im.service.old;

import android.content.Context;

/**
 * Holds the application context for the parts that have none; the app sets it at start.
 */
public class AndroidSystemService {
	private static final AndroidSystemService sInstance = new AndroidSystemService();
	private Context mContext;

	public static AndroidSystemService getInstance() {
		return sInstance;
	}

	public Context getContext() {
		// Returns null until setContext has been called.
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}
}
