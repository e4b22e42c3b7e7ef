/*
 * Signs the app in at start as account 1 with status 200. The enterprise flag is cleared first, so
 * code run from onSignedIn already reads a personal account.
 */
package com.netease.rpmms.loginex;

import com.netease.rpmms.app.RpmmsApp;

/**
 * STAND-IN for signing in to the account's server, which is outside this code: at start it signs
 * the app in as one account, a personal one within its allowance.
 */
public class SignInStandIn {
	public static final long ACCOUNT_ID = 1;
	public static final int STATUS_SIGNED_IN = 200;

	public static void signIn(RpmmsApp app) {
		AccountConfigEx.setEnterpriseFlag(app, false);
		app.onSignedIn(ACCOUNT_ID, STATUS_SIGNED_IN, false);
	}
}
