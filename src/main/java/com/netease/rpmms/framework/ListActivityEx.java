package com.netease.rpmms.framework;

import android.app.ListActivity;

/**
 * Base class of the app's list screens.
 */
public class ListActivityEx extends ListActivity {
}
