package com.netease.rpmms.framework;

import android.preference.PreferenceActivity;

/**
 * Base class of the app's settings screens.
 */
public class PreferenceActivityEx extends PreferenceActivity {
}
