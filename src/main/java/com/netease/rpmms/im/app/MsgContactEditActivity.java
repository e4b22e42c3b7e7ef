/*
 * An edit screen that loads an existing contact by uid, or prefills a new one from the name,
 * number and email extras. save turns the three fields into a contact: lines parses the number and
 * email fields and reuses the contact's existing Address objects, and PinYin1 supplies the name's
 * pinyin and first letters. ContactDBTransaction.applyBatchContact then writes the contact as an
 * append when it is new or a modify when it exists. The screen closes with RESULT_OK only when
 * that write succeeds.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.rpmms.R;
import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.provider.ContactDBTransaction;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsEmailAddress;
import com.netease.rpmms.utils.pinyin.PinYin1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edits a contact (uid -1 for a new one): its name, its numbers and its emails, one a line. Save
 * writes the contact with its pinyin and marks it changed for sync.
 */
public class MsgContactEditActivity extends ActivityEx {
	private static final String EXTRA_UID = "uid";
	private static final String EXTRA_NAME = "name";
	private static final String EXTRA_NUMBER = "number";
	private static final String EXTRA_EMAIL = "email";

	private EditText mName;
	private EditText mNumbers;
	private EditText mEmails;
	private Contact mContact;

	/**
	 * name, number and email fill a new contact's fields; requestCode -1 asks for no result.
	 */
	public static void StartEditActivityForResult(Activity activity, long uid, String name, String number,
			String email, int requestCode) {
		Intent intent = new Intent(activity, MsgContactEditActivity.class);
		intent.putExtra(EXTRA_UID, uid);
		intent.putExtra(EXTRA_NAME, name);
		intent.putExtra(EXTRA_NUMBER, number);
		intent.putExtra(EXTRA_EMAIL, email);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Joins the full names with newlines and no trailing newline, e.g. two numbers give
	 * "13800000000\n13900000000"; an empty list gives "".
	 */
	static String join(List<Address> addresses) {
		StringBuilder sb = new StringBuilder();
		for (Address a : addresses) {
			sb.append(sb.length() > 0 ? "\n" : "").append(a.getFullName());
		}
		return sb.toString();
	}

	/** The entered lines, each one kept as the contact's own address where it already has it. */
	private static List<Address> lines(EditText edit, List<Address> old, boolean email) {
		List<Address> list = new ArrayList<Address>();
		// Newline, comma and semicolon all separate entries, so "a, b;c" gives three; pieces that
		// are blank after trimming are dropped.
		for (String line : edit.getText().toString().split("[\n,;]")) {
			line = line.trim();
			if (line.length() > 0) {
				Address a = email ? new RpmmsEmailAddress(line) : new Address(line);
				// Numbers are matched by equals, which compares full names only, so an unchanged
				// number keeps its old object with its registration state while a new one starts
				// at state 0. A line entered twice is added twice.
				int i = old.indexOf(a);
				list.add(i >= 0 ? old.get(i) : a);
			}
		}
		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_contact_edit);
		mName = (EditText) findViewById(R.id.edit_name);
		mNumbers = (EditText) findViewById(R.id.edit_numbers);
		mEmails = (EditText) findViewById(R.id.edit_emails);
		Intent intent = getIntent();
		// A missing uid reads as -1, the new-contact case; when no contact comes back, the fields
		// are filled from the extras instead.
		mContact = RpmmsContactListManager.getContactByUID(this, intent.getLongExtra(EXTRA_UID, -1));
		if (mContact != null) {
			mName.setText(mContact.getName());
			mNumbers.setText(join(mContact.getMobileAddress()));
			mEmails.setText(join(mContact.getEmailAddress()));
		} else {
			mName.setText(intent.getStringExtra(EXTRA_NAME));
			mNumbers.setText(intent.getStringExtra(EXTRA_NUMBER));
			mEmails.setText(intent.getStringExtra(EXTRA_EMAIL));
		}
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String name = mName.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(this, R.string.name_empty, Toast.LENGTH_LONG).show();
			return;
		}
		long accountId = RpmmsApp.getApplication(this).getAccountId();
		boolean isNew = mContact == null;
		Contact ct = isNew ? new Contact() : mContact;
		if (isNew) {
			// A new contact gets server id -1; because it is valid, ContactDB.sync still sends it.
			ct.setServerId(-1);
		}
		// Both lists are parsed before the clears below, because lines looks up the contact's
		// current addresses and the clears empty those same lists.
		List<Address> mobiles = lines(mNumbers, ct.getMobileAddress(), false);
		List<Address> emails = lines(mEmails, ct.getEmailAddress(), true);
		ct.getMobileAddress().clear();
		// The getters return the contact's own lists, so the lists are cleared and refilled in
		// place.
		ct.getMobileAddress().addAll(mobiles);
		ct.getEmailAddress().clear();
		ct.getEmailAddress().addAll(emails);
		String[] pinyin = PinYin1.getInstance().getPinYin(name);
		ct.setName(name);
		// getPinYin's first element is the full pinyin and its second the first letters, the
		// columns GetPbContact searches.
		ct.setPinyin(pinyin[0]);
		ct.setFirstLetter(pinyin[1]);
		// ContactDB.sync uploads the rows with islog = 1, so this puts the contact in the next
		// upload.
		ct.setIsLog(true);
		List<Contact> list = Arrays.asList(ct);
		// When the write fails, the screen stays open with the entries as typed and no result is
		// set.
		if (ContactDBTransaction.applyBatchContact(this, isNew ? list : null, isNew ? null : list, null, accountId)) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
