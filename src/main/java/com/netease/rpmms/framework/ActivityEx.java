package com.netease.rpmms.framework;

import android.app.Activity;

/**
 * Base class of the app's plain screens.
 */
public class ActivityEx extends Activity {
}
