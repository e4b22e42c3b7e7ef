/*
 * Starts ContactDB.sync on a worker thread as soon as the screen is created, because sync does
 * network and database work. The result text is then posted back to the single text view through a
 * main-looper handler.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.provider.ContactDB;

import java.io.IOException;

/**
 * Syncs the phone book with the contact server: it shows that it is working, then the sent and
 * received counts, or that the server could not be reached.
 */
public class PbSync extends ActivityEx {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TextView mText;

	public static void StartPbSync(Activity activity) {
		activity.startActivity(new Intent(activity, PbSync.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		mText = (TextView) findViewById(R.id.screen_text);
		mText.setText(R.string.syncing);
		new Thread(new Runnable() {
			public void run() {
				String result;
				try {
					// counts holds { sent, received }. sync is synchronized, so this call waits if
					// an automatic sync is already running.
					int[] counts = ContactDB.sync(PbSync.this);
					result = getString(R.string.sync_result, counts[0], counts[1]);
				} catch (IOException e) {
					// Also shown when the fetched contacts could not be written, because sync
					// reports that with an IOException too.
					result = getString(R.string.sync_error);
				}
				final String text = result;
				mHandler.post(new Runnable() {
					public void run() {
						mText.setText(text);
					}
				});
			}
		}).start();
	}
}
