/*
 * Starts the screen with a recipient and a text and shows them both. When the recipient is not
 * null, it goes on its own line above the text.
 */
package com.netease.rpmms.im.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.ActivityEx;

/**
 * The message screen opened with a text to send. Sending belongs to the app's message part,
 * outside this code: the screen shows the recipient, if any, and the text.
 */
public class SendMessageActivity extends ActivityEx {
	public static final String EXTRA_RECIPIENT = "recipient";
	public static final String EXTRA_TEXT = "text";

	public static void actionHandleSendMessageActivity(Context context, String recipient, String text) {
		Intent intent = new Intent(context, SendMessageActivity.class);
		intent.putExtra(EXTRA_RECIPIENT, recipient);
		intent.putExtra(EXTRA_TEXT, text);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		// With a null recipient only the text is shown, e.g. recipient null and text "hi" shows
		// "hi".
		String recipient = getIntent().getStringExtra(EXTRA_RECIPIENT);
		((TextView) findViewById(R.id.screen_text)).setText(
				(recipient == null ? "" : recipient + "\n") + getIntent().getStringExtra(EXTRA_TEXT));
	}
}
