package com.netease.rpmms.im.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.ActivityEx;

/**
 * The sync screen.
 */
public class PbSync extends ActivityEx {
	public static void StartPbSync(Activity activity) {
		activity.startActivity(new Intent(activity, PbSync.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
	}
}
