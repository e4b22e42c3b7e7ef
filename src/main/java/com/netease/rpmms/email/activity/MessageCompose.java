/*
 * Builds the compose intent from recipients, text and account id. On create it joins what the
 * intent carries into one text view: recipients, subject, attachment name and text, in that order,
 * each part only when present.
 */
package com.netease.rpmms.email.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.ActivityEx;

import java.util.ArrayList;

/**
 * The mail compose screen, opened with recipients or by ACTION_SEND with a subject, a text and an
 * attachment. Sending belongs to the app's mail part, outside this code: the screen shows what it
 * was handed.
 */
public class MessageCompose extends ActivityEx {
	public static final String EXTRA_ACCOUNT_ID = "accountId";

	public static void actionPrivateCompose(Context context, ArrayList<String> recipients, String text, long accountId) {
		Intent intent = new Intent(context, MessageCompose.class);
		// The list becomes a String array because onCreate reads EXTRA_EMAIL with
		// getStringArrayExtra; an empty list gives an empty array, which shows as a blank first
		// line.
		intent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[recipients.size()]));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		Intent intent = getIntent();
		String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
		Uri attachment = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		StringBuilder sb = new StringBuilder();
		if (to != null) {
			// All recipients go on one line, e.g. {"a@x", "b@y"} gives "a@x, b@y".
			sb.append(TextUtils.join(", ", to)).append("\n");
		}
		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		if (subject != null) {
			sb.append(subject).append("\n");
		}
		if (attachment != null) {
			// Only the Uri's last path segment, the file name, is shown.
			sb.append(attachment.getLastPathSegment()).append("\n");
		}
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (text != null) {
			sb.append(text);
		}
		((TextView) findViewById(R.id.screen_text)).setText(sb);
	}
}
