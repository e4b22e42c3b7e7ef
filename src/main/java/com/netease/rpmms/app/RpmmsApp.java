/*
 * Holds the signed-in account for the whole app. onCreate gives the application context to
 * AndroidSystemService and then starts the sign-in, which later calls onSignedIn with the account
 * id, connection status and overflow flag. onSignedIn builds one RpmmsContactListManager, exposes
 * it through an IImConnection and starts MonitorContacts with it; onTerminate stops that monitor.
 * Screens reach this state through getApplication and the getters.
 */
package com.netease.rpmms.app;

import android.app.Application;
import android.content.Context;

import com.netease.rpmms.im.service.MonitorContacts;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.loginex.SignInStandIn;

/**
 * The application: it holds the signed-in account, its connection and its contact list manager.
 */
public class RpmmsApp extends Application {
	/**
	 * Static so IsOverFlow can be asked without a context; false until onSignedIn sets it.
	 */
	private static boolean sOverFlow = false;
	/**
	 * -1 until onSignedIn; the contact editor and ContactDB.sync read it as the current account.
	 */
	private long mAccountId = -1;
	/** 205 and 206 mean signed out; the sign-in sets the state. */
	private int mConnectionStatus = 205;
	/**
	 * Null until onSignedIn, so getConnection returns null before sign-in.
	 */
	private IImConnection mConnection = null;

	public static RpmmsApp getApplication(Context context) {
		return (RpmmsApp) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before the sign-in so the service already has its context when the sign-in starts.
		AndroidSystemService.getInstance().setContext(this);
		SignInStandIn.signIn(this);
	}

	@Override
	public void onTerminate() {
		MonitorContacts.getInstance().stopMonitor();
		super.onTerminate();
	}

	/**
	 * Called by the sign-in: the account's connection and contact list manager come up, and the
	 * system contacts monitor starts for the account.
	 */
	public void onSignedIn(long accountId, int connectionStatus, boolean overFlow) {
		mAccountId = accountId;
		mConnectionStatus = connectionStatus;
		sOverFlow = overFlow;
		// Final so the anonymous connection below hands back this same manager on every call.
		final RpmmsContactListManager manager = new RpmmsContactListManager(this, accountId);
		mConnection = new IImConnection() {
			public IRpmmsContactListManager getRpmmsContactListManager() {
				return manager;
			}
		};
		MonitorContacts.getInstance().startMonitor(manager, accountId);
	}

	public long getAccountId() {
		return mAccountId;
	}

	public IImConnection getConnection() {
		return mConnection;
	}

	public int getConnectionStatus() {
		return mConnectionStatus;
	}

	/** Whether the account has used up its data allowance. */
	public static boolean IsOverFlow() {
		return sOverFlow;
	}
}
