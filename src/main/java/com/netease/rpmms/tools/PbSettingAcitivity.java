/*
 * Binds the app's contacts to one device account, or to one of two fixed choices, "not binding"
 * and "not sync". onCreate fills the list with every account name plus those two resource strings.
 * It resets a stored value that is no longer offered to "not binding" and shows the choice as the
 * summary. getBindAccount reads the stored choice back for other code and, for a real account,
 * writes that account into the caller's Parcel.
 */
package com.netease.rpmms.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.ListPreference;
import android.preference.Preference;

import com.netease.rpmms.R;
import com.netease.rpmms.framework.PreferenceActivityEx;

public class PbSettingAcitivity extends PreferenceActivityEx {
	
	public static final String SYS_CONTACT_ACCOUNT_PREFERENCE = "sys_contact_account_preference";

	private ListPreference mBindSysAccount = null;

	/**
	 * Returns false for a null parcel, no stored choice, the "not sync" choice, or a stored name
	 * matching no current account; that last case also resets the stored choice to "not sync".
	 * Returns true for "not binding" without writing anything. For a matching account it writes
	 * name then type and rewinds to position 0, so the caller can read both at once.
	 */
	public static boolean getBindAccount(Context context, Parcel p) {
		if (p == null) {
			return false;
		}

		Account[] accounts = AccountManager.get(context).getAccounts();
		String name = SettingActivity.getSysContactBindAccount(context);

		if (name == null) {
			return false;
		} else if (name.equals(context.getResources().getString(R.string.not_sync_sys_contact))) {
			return false;
		} else if (name.equals(context.getResources().getString(R.string.not_binding))) {
			return true;
		} else {
			Account account = null;
			// Matching is by name only, so the first account with that name is taken whatever its
			// type.
			for (int i = 0; i < accounts.length; i++) {
				if (name.equals(accounts[i].name)) {
					account = accounts[i];
					break;
				}
			}

			if (account == null) {
				SettingActivity.setSysContactBindAccount(context, 
											context.getResources().getString(R.string.not_sync_sys_contact));
				return false;
			} else {
				p.writeString(account.name);
				p.writeString(account.type);
				p.setDataPosition(0);
				return true;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.pbsetting_preference);
		mBindSysAccount = (ListPreference) this.findPreference(SYS_CONTACT_ACCOUNT_PREFERENCE);
		
		boolean ifExistAccount = false;
		String preValue = mBindSysAccount.getValue();
		Account[] accounts = AccountManager.get(this).getAccounts();
		final int len = accounts.length;
		// Account names come first, then the two fixed choices; with two accounts the array has
		// four slots. Entries and values are the same strings, so the stored value is the shown
		// text.
		CharSequence[] accEntries = new CharSequence[len + 2];
		for (int i = 0; i < len; i++) {
			accEntries[i] = accounts[i].name;
		}
		accEntries[len] = getResources().getString(R.string.not_binding);
		accEntries[len + 1] = getResources().getString(R.string.not_sync_sys_contact);
		mBindSysAccount.setEntries(accEntries);
		mBindSysAccount.setEntryValues(accEntries);
		
		for (int i = 0; i < accEntries.length; i++) {
			if (preValue != null && preValue.equals(accEntries[i])) {
				ifExistAccount = true;
				break;				
			}
		}
		
		// A stored value no longer offered, such as a removed account or nothing stored yet, falls
		// back to "not binding".
		if (ifExistAccount == false) {
			mBindSysAccount.setValue(getResources().getString(R.string.not_binding));
			preValue = mBindSysAccount.getValue();
		}
		
		if (preValue != null && preValue.equals(getResources().getString(R.string.not_binding))) {
			String summary = getResources().getString(R.string.not_binding) + "(" 
					+ getResources().getString(R.string.binding_prompt) + ")";
			mBindSysAccount.setSummary(summary);
		} else {
			mBindSysAccount.setSummary(preValue);
		}
		
		// Returning true lets the framework store the new value. The listener only refreshes the
		// summary, adding the binding prompt when "not binding" is chosen.
		mBindSysAccount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = newValue.toString();
				if (value.equals(getResources().getString(R.string.not_binding))) {
					String summary = getResources().getString(R.string.not_binding) + "(" 
							+ getResources().getString(R.string.binding_prompt) + ")";					
					mBindSysAccount.setSummary(summary);
				} else {
					mBindSysAccount.setSummary(value);
				}
				return true;
			}
		});
	}		
}
