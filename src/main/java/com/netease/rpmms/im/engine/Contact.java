/*
 * A mutable holder filled from the contact, mobile and email tables by ContactDB.readContacts, or
 * by the editor and the sync, and written back through ContactDBTransaction. Its number and email
 * lists are created once and handed out live, so callers clear and refill them in place.
 */
package com.netease.rpmms.im.engine;

import com.netease.rpmms.im.service.RpmmsEmailAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone book contact with its mobile numbers and email addresses. Type 1 marks a contact read
 * from the contact table; a new one has id 0 until it is written.
 */
public class Contact {
	public static final int TYPE_PHONEBOOK = 1;

	private long mId;
	/**
	 * 0 for a contact never synced, -1 when the editor created it, and the server's id once a sync
	 * has answered. sync uploads a deleted contact only when this is above 0.
	 */
	private long mServerId;
	/**
	 * Starts as "", so getName is never null before setName.
	 */
	private String mName = "";
	private String mPinyin;
	private String mFirstLetter;
	private int mMobileHotspot;
	private int mEmailHotspot;
	/**
	 * Compared with the server's version: sync overwrites an unchanged contact only when the
	 * server's version is higher.
	 */
	private long mVersion;
	/**
	 * False marks a deleted row, which stays until sync drops it.
	 */
	private boolean mValid = true;
	/**
	 * True marks a contact changed since the last sync; sync selects these rows and clears the
	 * mark when the server answers.
	 */
	private boolean mIsLog;
	private long mAccountId;
	private int mType;
	private final List<Address> mMobiles = new ArrayList<Address>();
	private final List<Address> mEmails = new ArrayList<Address>();

	public long getId() { return mId; }
	public void setId(long id) { mId = id; }
	public long getServerId() { return mServerId; }
	public void setServerId(long serverId) { mServerId = serverId; }
	public String getName() { return mName; }
	public void setName(String name) { mName = name; }
	public String getPinyin() { return mPinyin; }
	public void setPinyin(String pinyin) { mPinyin = pinyin; }
	public String getFirstLetter() { return mFirstLetter; }
	public void setFirstLetter(String firstLetter) { mFirstLetter = firstLetter; }
	public int getMobileHotspot() { return mMobileHotspot; }
	public void setMobileHotspot(int hotspot) { mMobileHotspot = hotspot; }
	public int getEmailHotspot() { return mEmailHotspot; }
	public void setEmailHotspot(int hotspot) { mEmailHotspot = hotspot; }
	public long getVersion() { return mVersion; }
	public void setVersion(long version) { mVersion = version; }
	public boolean isValid() { return mValid; }
	public void setValid(boolean valid) { mValid = valid; }
	public boolean isLog() { return mIsLog; }
	public void setIsLog(boolean isLog) { mIsLog = isLog; }
	public long getAccountId() { return mAccountId; }
	public void setAccountId(long accountId) { mAccountId = accountId; }
	public int getType() { return mType; }
	public void setType(int type) { mType = type; }
	public List<Address> getMobileAddress() { return mMobiles; }
	public List<Address> getEmailAddress() { return mEmails; }

	public void addMobileAddress(String mobile, byte state) {
		mMobiles.add(new Address(mobile, state));
	}

	public void addEmailAddress(String email) {
		// Emails are wrapped in RpmmsEmailAddress, while numbers use plain Address.
		mEmails.add(new RpmmsEmailAddress(email));
	}
}
