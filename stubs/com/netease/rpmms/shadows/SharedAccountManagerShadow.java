/*
 * Android's get asks the given context; this one asks that context's application context instead.
 */
package com.netease.rpmms.shadows;

import android.accounts.AccountManager;
import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's part: on a device every context's AccountManager talks to one account service, while
 * Robolectric's fake keeps the accounts in each instance, so an activity started by
 * LocalActivityManager (a SettingTabHost tab) saw none. AccountManager.get(context) answers the
 * application's instance; the rest of Robolectric's fake stays.
 */
@Implements(AccountManager.class)
public class SharedAccountManagerShadow extends ShadowAccountManager {
  @Implementation
  protected static AccountManager get(Context context) {
    return (AccountManager) context.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
  }
}
