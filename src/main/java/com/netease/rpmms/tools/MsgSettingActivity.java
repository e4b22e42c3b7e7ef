/*
 * Shows a preference screen whose list preference switches the message feature and shows or hides
 * a notification preference to match. onCreate loads the XML screen, copies the current entry into
 * the summary and removes the notification preference when the stored value is "2". After that,
 * the change listener handles each choice itself: it updates summary and value, shows the same
 * captured preference object for "1" and hides it for any other value.
 */
package com.netease.rpmms.tools;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.PreferenceActivityEx;

public class MsgSettingActivity extends PreferenceActivityEx {
	private ListPreference mMsgEnablePrf;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.msgsetting_preference);
		mMsgEnablePrf = (ListPreference)findPreference("sms_fuction_preference");
		mMsgEnablePrf.setSummary(mMsgEnablePrf.getEntry());
		final Preference notificationPreference = this.getPreferenceScreen()
        														.findPreference("smsnotification_preference_new");
		String newValue = mMsgEnablePrf.getValue();
		if (newValue.equals("2")) {
			this.getPreferenceScreen().removePreference(notificationPreference);
		}
		
		mMsgEnablePrf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				final String value = newValue.toString();
				int index = mMsgEnablePrf.findIndexOfValue(value);
				// Storing happens only here, and only when the value really differs, because the
				// listener returns false so the framework never saves the change itself.
				if (!mMsgEnablePrf.getValue().equals(value)) {
					mMsgEnablePrf.setSummary(mMsgEnablePrf.getEntries()[index]);
					mMsgEnablePrf.setValue(value);
				}
				
				Preference currentPreference = MsgSettingActivity.this.getPreferenceScreen()
        														.findPreference("smsnotification_preference_new");
				if (value.equals("1")) {
					// The null check keeps the captured preference from being added twice when "1"
					// is chosen again.
					if (currentPreference == null) {
						MsgSettingActivity.this.getPreferenceScreen().addPreference(notificationPreference);
					}
					// Choosing "1" also records the current time through SettingActivity.
					SettingActivity.saveSetCaptureSmsDate(MsgSettingActivity.this, System.currentTimeMillis());
				} else {
					if (currentPreference != null) {
						MsgSettingActivity.this.getPreferenceScreen().removePreference(notificationPreference);
					}
				}
				return false;
			}
		});
	}
}
