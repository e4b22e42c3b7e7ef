/*
 * Takes an array of contact uids and looks each one up. It turns each contact's numbers and emails
 * into string vectors and passes them to VCard.exportVCF, together with the folder from
 * PbImportActivity.getVCardFolder, which is the same folder the import screen lists. The screen
 * then shows the export_result text with the count and folder, followed by each written file's
 * path on its own line.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.utils.vcard.VCard;

import java.util.Vector;

/**
 * Writes the vCards of the given contacts into the vCard folder and shows where they went.
 */
public class PbExportActivity extends ActivityEx {
	private static final String EXTRA_UIDS = "uids";

	public static void StartExportActivity(Activity activity, long[] uids) {
		activity.startActivity(new Intent(activity, PbExportActivity.class).putExtra(EXTRA_UIDS, uids));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		String folder = PbImportActivity.getVCardFolder();
		StringBuilder files = new StringBuilder();
		int count = 0;
		for (long uid : getIntent().getLongArrayExtra(EXTRA_UIDS)) {
			Contact ct = RpmmsContactListManager.getContactByUID(this, uid);
			if (ct == null) {
				// A uid with no contact is skipped and not counted.
				continue;
			}
			Vector<String> mobiles = new Vector<String>();
			for (Address a : ct.getMobileAddress()) {
				mobiles.add(a.getFullName());
			}
			Vector<String> emails = new Vector<String>();
			for (Address a : ct.getEmailAddress()) {
				emails.add(a.getFullName());
			}
			// exportVCF takes the emails before the mobiles; a null return means no file was
			// written, and it is left out of the count.
			String file = VCard.newInstance().exportVCF(emails, mobiles, ct.getName(), folder);
			if (file != null) {
				count++;
				files.append("\n").append(file);
			}
		}
		((TextView) findViewById(R.id.screen_text)).setText(getString(R.string.export_result, count, folder) + files);
	}
}
