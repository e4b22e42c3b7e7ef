/*
 * Looks up the contact by the uid extra and fills three text views. The number and email lists are
 * formatted with MsgContactEditActivity.join, so each address is on its own line, the same form
 * the editor shows.
 */
package com.netease.rpmms.im.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsContactListManager;

/**
 * Shows a contact's name, numbers and emails.
 */
public class MsgContactDetailActivity extends ActivityEx {
	private static final String EXTRA_UID = "uid";

	/**
	 * newTask starts the screen in a task of its own, for callers outside an activity's task.
	 */
	public static void StartContactDetailActivity(Context context, long uid, boolean newTask) {
		Intent intent = new Intent(context, MsgContactDetailActivity.class);
		intent.putExtra(EXTRA_UID, uid);
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_contact_detail);
		// A missing uid extra reads as -1; whenever no contact comes back, the screen finishes at
		// once without showing anything.
		Contact ct = RpmmsContactListManager.getContactByUID(this, getIntent().getLongExtra(EXTRA_UID, -1));
		if (ct == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.detail_name)).setText(ct.getName());
		((TextView) findViewById(R.id.detail_numbers)).setText(MsgContactEditActivity.join(ct.getMobileAddress()));
		((TextView) findViewById(R.id.detail_emails)).setText(MsgContactEditActivity.join(ct.getEmailAddress()));
	}
}
