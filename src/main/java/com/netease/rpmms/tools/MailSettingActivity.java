/*
 * Shows the mail settings screen; every entry comes from the mailsetting_preference XML, and the
 * activity adds no behaviour beyond loading it.
 */
package com.netease.rpmms.tools;

import android.os.Bundle;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.PreferenceActivityEx;

/**
 * The mail tab: its entry opens PushmailSettingActivity.
 */
public class MailSettingActivity extends PreferenceActivityEx {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.mailsetting_preference);
	}
}
