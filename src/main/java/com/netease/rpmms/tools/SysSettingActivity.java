/*
 * Loads the system settings screen from XML and attaches a listener to the message switch. The
 * listener runs before the switch's new value is stored.
 */
package com.netease.rpmms.tools;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.PreferenceActivityEx;

/**
 * The system tab: the message function switch. A change is stored where
 * SettingActivity.getEnbaleMsgSetting reads it and broadcast to SettingTabHost.
 */
public class SysSettingActivity extends PreferenceActivityEx {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.syssetting_preference);
		findPreference(SettingActivity.MSG_FUNCTION_PREFERENCE).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intent = new Intent(SettingTabHost.CHANGE_TABLE_ACTION);
				// newValue is the switch's new Boolean: true asks the host to add the tab, false
				// to delete it.
				intent.putExtra(SettingTabHost.EXTRA_INTENT_TAB_OP,
						(Boolean) newValue ? SettingTabHost.TABLE_ADD : SettingTabHost.TABLE_DELETE);
				sendBroadcast(intent);
				// Returning true lets the preference store the value; returning false would keep
				// the old one.
				return true;
			}
		});
	}
}
