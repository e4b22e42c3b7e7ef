/*
 * Every call answers false and ignores both arguments, whereas Android's method examines the
 * intent.
 */
package com.netease.rpmms.shadows;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SDK 35's ActivityThread.performLaunchActivity asks
 * SdkSandboxActivityAuthority.isSdkSandboxActivityIntent(mSystemContext, intent), and
 * mSystemContext is null under Robolectric. That path is only taken by
 * LocalActivityManager.startActivity (ActivityGroup / TabHost Intent content).
 */
@Implements(
    className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
    isInAndroidSdk = false)
public class NoSdkSandboxShadow {
  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
    return false;
  }
}
