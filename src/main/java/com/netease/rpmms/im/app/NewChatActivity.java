/*
 * Starts the chat screen with account id, uid, name and number extras. On create it shows the name
 * followed by the number in angle brackets, e.g. "Name <13800000000>".
 */
package com.netease.rpmms.im.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.ActivityEx;

/**
 * The chat screen opened for a contact's number. Chatting itself belongs to the app's message
 * part, outside this code: the screen shows whom the chat is with.
 */
public class NewChatActivity extends ActivityEx {
	/**
	 * The keys are public, so other code can build or read this intent itself.
	 */
	public static final String EXTRA_ACCOUNT_ID = "accountId";
	public static final String EXTRA_UID = "uid";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_NUMBER = "number";

	public static void actionHandleNewChatActivity(Context context, long accountId, long uid, String name, String number) {
		Intent intent = new Intent(context, NewChatActivity.class);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		intent.putExtra(EXTRA_UID, uid);
		intent.putExtra(EXTRA_NAME, name);
		intent.putExtra(EXTRA_NUMBER, number);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		((TextView) findViewById(R.id.screen_text)).setText(
				getIntent().getStringExtra(EXTRA_NAME) + " <" + getIntent().getStringExtra(EXTRA_NUMBER) + ">");
	}
}
