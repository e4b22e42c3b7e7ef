/*
 * Watches the device contact list and copies newly created device contacts into the app's contact
 * list for one account, one contact at a time. startMonitor records the highest existing device
 * contact id and registers a content observer, and each change notification runs
 * addContactsFromPhoneBook, which looks only at ids above that mark. After handing one contact to
 * the list manager, it sets a segment flag that blocks further adds until the manager's listener
 * reports completion or error. When a pass added a contact, that completion also starts an
 * automatic contact sync. A single shared instance holds this state.
 */
package com.netease.rpmms.im.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.tools.PbSettingAcitivity;

public class MonitorContacts 
{
	/**
	 * Highest system contact id already handled. It is raised for every added contact, and for
	 * skipped ones until a pass adds one.
	 */
	private long mMaxUid_Phonebook = 0;
	private boolean mbSegment = false;
	private boolean mbDoSync = true;
	private RpmmsContactListManager mContactListManager;
	private long mAccountId;
	private Context mContext; 
	
	/**
	 * When true, change notifications are ignored; the mark is not advanced, so contacts created
	 * meanwhile stay above it and are examined on the first change after the flag is cleared.
	 */
	private boolean mbNotMix = false;
	
	/**
	 * Created on first request and reused afterwards.
	 */
	private static MonitorContacts mMonitor = null;
    public static MonitorContacts getInstance()   
    {       
        if(mMonitor == null)   
        {   
        	mMonitor = new MonitorContacts();  
        }  
        return mMonitor;   
    }
    
    /**
     * The query sorts ids downwards so the first row holds the highest id; with no device contacts
     * the stored value is left unchanged.
     */
    private void getMaxUid(){
    	ContentResolver cr = mContext.getContentResolver();
    	Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "_id DESC");
    	if(cursor!=null && cursor.moveToFirst()){
    		mMaxUid_Phonebook = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
    	}
    	if(cursor!=null){
    		cursor.close();
    	}
    }
    
    private synchronized void setSegment(boolean bSeg){
    	mbSegment = bSeg;
    }
    
    private synchronized void setDoSync(boolean bSync){
    	mbDoSync = bSync;
    }
    
    public synchronized void setDoNotMix(boolean bnotmix){
    	mbNotMix = bnotmix;
    }
    
    /**
     * Contacts already on the device when this runs are never copied, since only ids above the
     * recorded mark are read later; a second call re-reads the mark, so contacts added in between
     * are passed over.
     */
    public void startMonitor(RpmmsContactListManager contactListManager, long accountId){
    	mContactListManager = contactListManager;
    	mAccountId = accountId;
    	mContext = AndroidSystemService.getInstance().getContext();
    	getMaxUid();	
    	if(systemContactObs == null){
    		systemContactObs = new SystemContactObs();
    	}
    }
    
    /**
     * Dropping the reference makes the next startMonitor create and register a fresh observer.
     */
    public void stopMonitor(){
    	if(systemContactObs!=null){
    		systemContactObs.stopObs();
    	}
    	systemContactObs = null;
    }
    
    // Decides whether a raw contact of the given account may be taken over for the bound account.
    private boolean accountvalid(Account[] accounts, Account account, String raw_account){
    	// With no bound account, contacts of device accounts are refused and contacts without an
    	// account pass; with one, only contacts of that account pass.
    	if(accounts.length == 0)
    	{
    		return true;
    	}
    	else if(account == null)
    	{
    		if(raw_account==null || raw_account.length()==0){
    			return true;
    		}
    		for(int i = 0; i < accounts.length; i++){
    			if(accounts[i].name.equals(raw_account)){
    				return false;
    			}
    		}
    		
    		return true;
    	}
    	else
    	{
	    	if(raw_account==null || raw_account.length()==0){
	    		return false;
	    	}
			return account.name.equals(raw_account);
    	}
    }
    
    /**
     * Returns -1 when no list manager is set or the bound account cannot be read, otherwise 0. An
     * empty parcel means no bound account and leaves account null.
     */
    private int addContactsFromPhoneBook(){
    	int ret = 0;
    	if(mContactListManager==null){
    		ret = -1;
    		return ret;
    	}
    	
    	Account account = null;
    	Parcel p = Parcel.obtain();
		if(PbSettingAcitivity.getBindAccount(mContext, p)){
			if(p.dataSize() > 0){
				account = Account.CREATOR.createFromParcel(p);
			}
			p.recycle();
			p = null;
    	}
		else
		{
			p.recycle();
			p = null;
			ret = -1;
			return ret;
		}
		
		// mbSegment turns true after the first add and blocks further adds until the listener
		// clears it, so a change meanwhile leaves its contacts for the next one. mbDoSync records
		// whether this pass added anything.
		if(mbSegment){
			return ret;
		}
    	setDoSync(false);

    	ContentResolver cr = mContext.getContentResolver();
    	Cursor cursor_raw = null;
        // Example: with the mark at 10 and new ids 11, 12 and 13, where 11 belongs to a refused
        // account and 12 and 13 qualify, the pass raises the mark to 11, adds 12 and raises it to
        // 12, then skips 13, which a later change picks up.
        String select = "_id" + ">" + mMaxUid_Phonebook;
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, select, null, null);
        Account[] accounts = AccountManager.get(mContext).getAccounts();
        
        String phoneNumber = null;
        String email = null;
        boolean bfind = false;
        	
    	if (cursor.getCount() > 0) 
          {
    		 cursor.moveToPrevious();
    		 while (cursor.moveToNext()) 
    		 { 
    			Contact contact = new Contact();
 	        	contact.setServerId(-1);
 	        	String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)); 
 	        	cursor_raw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] { contactId }, null);
 	        		
 	        	if(cursor_raw!=null && cursor_raw.moveToFirst()){
 	        		String accname = cursor_raw.getString(cursor_raw.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
 	        		boolean valid = accountvalid(accounts, account, accname);
 	        		if(!valid){
     	            	// Rejected contacts advance the max id so they are not examined again, unless a
     	            	// contact of this pass was added: one after it may be deferred below that id.
     	            	if(!bfind) mMaxUid_Phonebook = Long.parseLong(contactId) > mMaxUid_Phonebook ? Long.parseLong(contactId) : mMaxUid_Phonebook ;
 	       			 	cursor_raw.close();
     	            	continue;
 	        		}
 	        	}
 	            cursor_raw.close();
     		    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 
     		    // A name already present for the account skips the contact and marks it handled
     		    // while no contact of this pass was added.
     		    if (!TextUtils.isEmpty(name) && null==RpmmsContactListManager.getContactByName(mContext, name, mAccountId))
     		    {
     		    	contact.setName(name);
     		    }
     		    else
     		    {
     		    	if(!bfind) mMaxUid_Phonebook = Long.parseLong(contactId) > mMaxUid_Phonebook ? Long.parseLong(contactId) : mMaxUid_Phonebook ;
     		    	continue;
     		    }
     		    
     		    String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)); 
     		    // HAS_PHONE_NUMBER arrives as a numeric string; numbers are stored as read, dashes
     		    // included.
     		    if (hasPhone != null && Integer.parseInt(hasPhone) > 0) 
     		    { 
            		Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
            				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, 
            				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
            				new String[] { contactId }, null); 
        			phoneCur.moveToPrevious();
            		while (phoneCur.moveToNext()) 
            		{ 
            			phoneNumber = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
                        
                        if (phoneNumber != null && phoneNumber.length() > 0) 
                        {
                        	contact.addMobileAddress(phoneNumber, (byte) 0);
    					}
            		} 
            		phoneCur.close();  
     		    } 
     		    
	     		Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,  
	                		new String[] { ContactsContract.CommonDataKinds.Email.DATA }, 
	                		ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
	                		new String[] { contactId }, null);
			    emailCur.moveToPrevious();
	            while (emailCur.moveToNext()) 
	            { 
	                	email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	                	if (email != null && email.length() > 0)
	                	{
	                		contact.addEmailAddress(email);
						}
	            }
	            // A named contact with neither a phone number nor an email is not added and does
	            // not raise the mark, so it is examined again on each later change.
	            emailCur.close();
	            // Only one contact is added per pass; the rest stay above the max id for the next change.
	            if (contact.getName().length() > 0 && (contact.getMobileAddress().size() > 0 || contact.getEmailAddress().size() > 0))
	            {
	            	if(!mbSegment){
		               	// The listener is registered before the add so the manager's reply clears
		               	// the segment flag.
		               	mContactListManager.addContactListListener(mListener);
		               	mContactListManager.doAddContact(contact);
		               	
		               	mMaxUid_Phonebook = Long.parseLong(contactId) > mMaxUid_Phonebook ? Long.parseLong(contactId) : mMaxUid_Phonebook ;
		               	setSegment(true);
		               	bfind = true;
		            }
	            }
    		 }	
    		// Reached only when the query returned rows; otherwise mbDoSync stays false from the
    		// start of this pass.
    		setDoSync(bfind);
          }
    	cursor.close();
    	
    	return ret;
    }
    
    /**
     * Both callbacks clear the segment flag and unregister, re-enabling adds; only messages 1020
     * and 1028 count as completion, and any other message leaves the flag set.
     */
    RpmmsContactListListener mListener = new RpmmsContactListListener(){

		@Override
		public void onError(ImErrorInfo error) {
			setSegment(false);
        	mContactListManager.removeContactListListener(mListener);
			RpmmsLog.e("MonitorContacts", "Error:" + error.getCode() + "----" + error.getDescription(), 4369);
		}

		@Override
		public void onMessage(int messageId, ImMessageInfo messageInfo) {
			if (1020 == messageId || 1028 == messageId)
			{	
				setSegment(false);
				mContactListManager.removeContactListListener(mListener);
				
				// mbDoSync still holds the value from the pass that made the add, because passes
				// that see the segment flag return before touching it.
				if(mbDoSync)
				{
					ContactDB.DoContactSyncAuto(mContext);
				}
			}
		}
    	
    };
    
    private SystemContactObs systemContactObs = null;
    
    /**
     * Registered on the contacts URI including descendant URIs; its handler runs on the main
     * looper, so each pass and its queries run on the main thread.
     */
    private class SystemContactObs extends ContentObserver{
		public SystemContactObs() {
			super(new Handler(mContext.getMainLooper()));
			ContentResolver cr = mContext.getContentResolver();
			cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mbNotMix)
			{
				return;
			}
			
			super.onChange(selfChange);
			addContactsFromPhoneBook();
		}
    	
		public void stopObs(){
			mContext.getContentResolver().unregisterContentObserver(this);
		}
    }
    
}
