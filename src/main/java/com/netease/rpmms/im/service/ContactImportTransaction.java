/*
 * Imports contacts into the user's address book, either from one or more vCard files or from the
 * device phone book, and reports the outcome through the completion callback. onTransact picks the
 * source, and both paths first gather candidate contacts into a Vector. trimContactData then
 * matches them by lower-cased name against the stored contacts and fills shared working lists:
 * contacts to append, contacts to modify, and the mobiles and emails seen. clearUpContactData
 * turns those lists into one batch write, which also deletes other indexed contacts that share a
 * collected mobile or email. Each step returns 0 on success, -1 on failure and -2 on cancel, and
 * each written change is recorded as a ContactOP for the final message.
 */
package com.netease.rpmms.im.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.netease.rpmms.email.activity.setup.PbFirstCopyFrom;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ContactOP;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDBTransaction;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.utils.pinyin.PinYin1;
import com.netease.rpmms.utils.vcard.VCard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class ContactImportTransaction extends MultiPhaseTransaction
{
    /**
     * Task codes stored in mTask and switched on in onTransact; any other value makes onTransact
     * do nothing and send no notification.
     */
    public static final int TSK_IMPORT_FILE = 0;
    public static final int TSK_IMPORT_PHONEBOOK = 1;
    
    private Context context;
    private int mTask;
    
    /**
     * For TSK_IMPORT_FILE, the paths of the vCard files to read in order. For
     * TSK_IMPORT_PHONEBOOK, only the first element is used, as the account-name rule passed to
     * accountvalid, and a null array means no rule.
     */
    private String[] files;
    
    /**
     * Working tables, null until the first trimContactData call creates them through
     * initContactVector, and shared by all files of one import so a later file matches names added
     * by an earlier one. nameMatchTable maps lower-cased names to contacts; strangeMatchTable maps
     * the mobiles and emails of type 2, 4 and TYPE_PHONEBOOK contacts to their ids.
     */
    Hashtable<String, Contact> nameMatchTable;
    Hashtable<String, Long> strangeMatchTable;
    List<String> mobiles;
    List<String> emails;
    List<Contact> modifyContacts;
    List<Contact> appendContacts;
    List<Long> deleteStrangeIds;
    
    /**
     * Ordered record of each change the batch wrote, sent with the success and cancel messages;
     * the codes are 1 for add, 2 for modify and 3 for delete.
     */
    private List< ContactOP > contactOPList = new LinkedList<ContactOP>();
    
    /**
     * One id list per operation kind keeps an id from being recorded twice for the same kind,
     * though one id can still appear once as add and once as modify. Vector.contains is a linear
     * scan, so recording n ids costs about n squared comparisons.
     */
    private Vector< Long > addContactIds = new Vector<Long>();
    private Vector< Long > modifyContactIds = new Vector<Long>();
    private Vector< Long > deleteContactIds = new Vector<Long>();
    
    public ContactImportTransaction(int task, String[] files, RpmmsTransactionManager transactionMgr, AsyncCompletion completionCallback)
    {
        super(transactionMgr, completionCallback);
        mTask = task;
        this.files = files;
        context = AndroidSystemService.getInstance().getContext();
    }
    
    // Decides whether a raw contact of the given account may be imported under the account rule.
    private boolean accountvalid(Account[] accounts, String accode, String raw_account){
    	// With no accounts on the device, or while PbFirstCopyFrom.GetContactsCopyed returns
    	// false, every raw contact is accepted.
    	if(accounts.length == 0)
    	{
    		return true;
    	}
    	else if(!PbFirstCopyFrom.GetContactsCopyed(context))
    	{
    		return true;
    	}
    	else if(accode == null)
    	{
    		// With no rule, a raw contact is kept when it has no account or its account is not a
    		// device account. For device accounts A and B, raw account "A" is rejected and "C" is
    		// kept.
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
	    	// With a rule, only raw contacts whose account name equals the rule pass, and a
	    	// contact without an account is rejected.
	    	if(raw_account==null || raw_account.length()==0){
	    		return false;
	    	}
			return accode.equals(raw_account);
    	}
    }
    
    private void notifyCompletionError(ImErrorInfo code)
    {
        if(mCompletionCallback != null)
        {
        	mCompletionCallback.onError(code);
        }
    }
    
    private void notifyMessage(ImMessageInfo message)
    {
        if(mCompletionCallback != null)
        {
        	mCompletionCallback.onMessage(message);
        }
    }
    
    /**
     * Records an add (code 1) for each listed contact whose id has no add recorded yet; a null
     * list is ignored.
     */
    public void appendContactOPIsAdd(List< Contact > contactList)
    {
    	if(contactList != null)
    	{
    		for(int i = 0; i < contactList.size(); i++)
    		{
    			if(!addContactIds.contains(new Long(contactList.get(i).getId())))
    			{
    				ContactOP contactOP = new ContactOP(contactList.get(i).getId(), 1);
    				contactOPList.add(contactOP);
    				addContactIds.add(new Long(contactList.get(i).getId()));
    			}
    		}
    	}
    }
    
    /**
     * Array form of the add recorder, with the same per-id duplicate check.
     */
    public void appendContactOPIsAdd(long[] ids)
    {
        if (ids != null)
        {
            for (int i = 0; i < ids.length; ++i)
            {
                if (!addContactIds.contains(new Long(ids[i])))
                {
                    ContactOP contactOP = new ContactOP(ids[i], 1);
                    contactOPList.add(contactOP);
                    addContactIds.add(new Long(ids[i]));
                }
            }
        }
    }
    
    /**
     * Records a delete (code 3) for each id not yet recorded as deleted; clearUpContactData passes
     * the ids the batch removed.
     */
    public void appendContactOPIsDelete(List< Long > idList)
    {
    	if(idList != null)
    	{
    		for(int i = 0; i < idList.size(); i++)
    		{
    			if(!deleteContactIds.contains(idList.get(i)))
    			{
    				ContactOP contactOP = new ContactOP(idList.get(i).longValue(), 3);
    				contactOPList.add(contactOP);
    				deleteContactIds.add(idList.get(i));
    			}
    		}
    	}
    }
    
    public void appendContactOPIsDelete(Vector< Contact > contactList)
    {
    	if(contactList != null)
    	{
    		for(int i = 0; i < contactList.size(); i++)
    		{
    			if(!deleteContactIds.contains(new Long(contactList.elementAt(i).getId())))
    			{
    				ContactOP contactOP = new ContactOP(contactList.elementAt(i).getId(), 3);
    				contactOPList.add(contactOP);
    				deleteContactIds.add(new Long(contactList.elementAt(i).getId()));
    			}
    		}
    	}
    }
    
    /**
     * Records a modify (code 2) once per contact id, so a contact queued several times in
     * modifyContacts yields a single operation.
     */
    public void appendContactOPIsModify(List< Contact > contactList)
    {
    	if(contactList != null)
    	{
    		for(int i = 0; i < contactList.size(); i++)
    		{
    			if(!modifyContactIds.contains(new Long(contactList.get(i).getId())))
    			{
    				ContactOP contactOP = new ContactOP(contactList.get(i).getId(), 2);
    				contactOPList.add(contactOP);
    				modifyContactIds.add(new Long(contactList.get(i).getId()));
    			}
    		}
    	}
    }
    
    /**
     * trimContactData treats appendContacts being null as the sign that these lists and the lookup
     * tables still need building.
     */
    public void initContactVector()
    {
    	nameMatchTable = new Hashtable< String, Contact >();
        strangeMatchTable = new Hashtable< String, Long >();
        mobiles = new ArrayList< String >();
        emails = new ArrayList< String >();
        modifyContacts = new ArrayList< Contact >();
        appendContacts = new ArrayList< Contact >();
        deleteStrangeIds = new ArrayList< Long >();
    }
    
    /**
     * Empties the lists but keeps them allocated, so appendContacts stays non-null and a later
     * trimContactData call would not reload the stored contacts.
     */
    public void clearContactVector()
    {
    	nameMatchTable.clear();
        strangeMatchTable.clear();
        mobiles.clear();
        emails.clear();
        modifyContacts.clear();
        appendContacts.clear();
        deleteStrangeIds.clear();
    }
    
    /**
     * Returns 0 after a successful write, -1 when the write fails and -2 when cancelled before
     * writing; in the first two cases the working lists are emptied.
     */
    public int clearUpContactData()
    {
        RpmmsLog.log("----------import clear up data----------------");
        int ret = 0;
        Long strangeId;
        Contact strangeContact;
        
        // Each collected email or mobile that maps to an indexed contact queues that contact's id
        // for deletion, once per id.
        for (int i = 0; i < emails.size(); ++i)
        {
            strangeId = strangeMatchTable.get(emails.get(i));
            if (strangeId != null && !deleteStrangeIds.contains(strangeId))
            {
                deleteStrangeIds.add(strangeId);
            }
        }
        for (int i = 0; i < mobiles.size(); ++i)
        {
            strangeId = strangeMatchTable.get(mobiles.get(i));
            if (strangeId != null && !deleteStrangeIds.contains(strangeId))
            {
               deleteStrangeIds.add(strangeId);
            }
        }
        
        // Contacts being modified come off the delete list. Example: if strangeMatchTable maps a
        // collected mobile to id 7 and contact 7 is also in modifyContacts, 7 is queued above and
        // removed here, so it is updated, not deleted.
        for (int i = 0; i < modifyContacts.size(); ++i)
        {
            strangeContact = modifyContacts.get(i);
            deleteStrangeIds.remove(new Long(strangeContact.getId()));
        }
        
        // A cancel here skips the write, leaves the lists filled and records no operation.
        if (isCancel())
        {
        	ret = -2;
        }
        else
        {
        	// Operations are recorded only after the batch reports success, so contactOPList holds
        	// only changes that were written.
        	if(ContactDBTransaction.applyBatchContact(context, appendContacts, modifyContacts, deleteStrangeIds, getUserId()) == true)
        	{
        		RpmmsLog.log("import clear up data success");
           	 	appendContactOPIsAdd(appendContacts);
        		appendContactOPIsModify(modifyContacts);
        		appendContactOPIsDelete(deleteStrangeIds);
        		
        		clearContactVector();
        		ret = 0;
        	}
        	else
        	{
        		RpmmsLog.log("import clear up data fail");
            	clearContactVector();
            	ret = -1;
        	}
        }

        return ret;
    }
    
    /**
     * Returns 0, -1 if the stored contacts cannot be loaded, or -2 on cancel, in which case the
     * contacts before the cancel have already changed the working lists.
     */
    public int trimContactData(Vector<Contact> contacts)
    {
        int ret = 0;
        Contact importContact;
        Contact addressContact;
        String[] pinyin;
        
        if (isCancel())
        {
            return -2;
        }
        else
        {
            // First call of an import builds the tables from all stored contacts of this user;
            // later calls reuse them.
            if (appendContacts == null)
            {
            	initContactVector();
                PinYin1.getInstance().setContext(context);
                Contact[] addrManContacts = RpmmsContactListManager.getAllContacts(context, getUserId());
                if (addrManContacts == null)
                {
                	ret = -1;
                	return ret;
                }
                
                for (int i = 0; i < addrManContacts.length; ++i)
                {
                    // Only valid contacts can be matched by name; when two share a lower-cased
                    // name, the later one in the array wins.
                    if (addrManContacts[i].isValid())
                    {
                       nameMatchTable.put(addrManContacts[i].getName().toLowerCase(), addrManContacts[i]); 
                    }
                    
                    // Contacts of types 2, 4 and TYPE_PHONEBOOK have their mobiles and emails
                    // indexed for the deletion check, whether valid or not.
                    if (addrManContacts[i].getType() == 2 || addrManContacts[i].getType() == Contact.TYPE_PHONEBOOK || addrManContacts[i].getType() == 4)
                    {
                    	RpmmsContactListManager.addMobileOrEmailToTable(addrManContacts[i], strangeMatchTable);
                    }
                }
            }
            
            for (int i = 0; i < contacts.size(); ++i)
            {
            	if (isCancel())
                {
                    ret = -2;
                    break;
                }
                
            	importContact = contacts.elementAt(i);
                addressContact = nameMatchTable.get(importContact.getName().toLowerCase());

                // A stored match is queued for modification. When its server id is positive or -1,
                // merge gets the stored contact first; otherwise the arguments swap, the imported
                // mobiles and emails displace the stored ones, and the server id becomes -1. A
                // name repeated in the import queues the same contact again.
                if (addressContact != null && addressContact.getId() > 0)
                {
                    if (addressContact.getServerId() > 0 || addressContact.getServerId() == -1)
                    {
                        RpmmsContactListManager.merge(addressContact, importContact);
                        RpmmsContactListManager.addNewMobilesOrNewEmails(mobiles,emails, addressContact);
                        addressContact.setIsLog(true);
                    }
                    else
                    {
                        RpmmsContactListManager.merge(importContact, addressContact);
                        RpmmsContactListManager.displaceMobileAndEmail(addressContact, importContact);
                        RpmmsContactListManager.addNewMobilesOrNewEmails(mobiles,emails, addressContact);
                        
                        addressContact.setServerId(-1);
                        addressContact.setIsLog(true);
                    }
                    modifyContacts.add(addressContact);
                }
                else if (addressContact != null && addressContact.getId() == 0)
                {
                    // An entry with id 0 is merged in place without being queued for modification;
                    // a match with a negative id falls through every branch, so that imported
                    // contact is dropped.
                    RpmmsContactListManager.merge(addressContact, importContact);
                    RpmmsContactListManager.addNewMobilesOrNewEmails(mobiles,emails, addressContact);
                }
                else if(addressContact == null)
                {
                    // A new name is appended only when pinyin can be computed; index 0 is the
                    // pinyin and index 1 the first letter, and a null result drops the contact.
                    pinyin = PinYin1.getInstance().getPinYin(importContact.getName());
                    if (pinyin != null)
                    {
                        importContact.setPinyin(pinyin[0]);
                        importContact.setFirstLetter(pinyin[1]);
                        importContact.setServerId(-1);
                        importContact.setMobileHotspot(0);
                        importContact.setEmailHotspot(0);
                        importContact.setVersion(0);
                        importContact.setValid(true);
                        importContact.setIsLog(true);
                        importContact.setAccountId(getUserId());

                        RpmmsContactListManager.addNewMobilesOrNewEmails(mobiles,emails, importContact);
                        
                        // Indexing the new contact lets a later contact with the same name match
                        // it instead of being appended again.
                        nameMatchTable.put(importContact.getName().toLowerCase(), importContact);
                        appendContacts.add(importContact);
                    }
                }  
            }
            return ret;
        }
    }
    
    /**
     * Skips contacts rejected by accountvalid, those without a display name and those with neither
     * a phone number nor an email. Returns 0, or -2 when cancelled part way, leaving the contacts
     * read so far in the vector.
     */
    public int getContactsFromPhoneBook(Vector<Contact> contacts){
    	String account_rule = null;
    	if(files!=null){
    		account_rule = files[0];
    	}
    	
    	int ret = 0;
    	ContentResolver cr = context.getContentResolver();
    	Cursor cursor_raw = null;
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null); 
        Account[] accounts = AccountManager.get(context).getAccounts();
        String phoneNumber = null;
        String email = null;
        
         if (cursor.getCount() > 0) 
         {
        	 // The cursor starts before the first row, so moveToPrevious leaves it there and the
        	 // loop visits every row.
        	 cursor.moveToPrevious();
        	 while (cursor.moveToNext()) 
        	 { 
        		 if(isCancel()){
        			 ret = -2;
        			 break;
        		 }
        		 
        		Contact contact = new Contact();
        		contact.setServerId(-1);
        		String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)); 
        		// Only the first raw contact of the aggregate decides the account check.
        		cursor_raw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] { contactId }, null);
        		
        		if(cursor_raw!=null && cursor_raw.moveToFirst()){
        			String accname = cursor_raw.getString(cursor_raw.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
        			boolean valid = accountvalid(accounts, account_rule, accname);
            		if(!valid){
    	            	cursor_raw.close();
    	            	continue;
            		}
        		}
        		cursor_raw.close();
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 
                if (name != null && name.length() != 0)
                {
                	contact.setName(name);
                }
                else
                {
                	continue;
                }
                
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)); 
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
                		if (phoneNumber != null)
                		{
                			// Dashes are removed, so "123-456" is stored as "123456".
                			phoneNumber = phoneNumber.replace("-", "");
                		}
                    
                		if (phoneNumber != null && phoneNumber.length() > 0) 
                		{
                			contact.addMobileAddress(phoneNumber, (byte) 0);
    					}
                	} 
                	phoneCur.close();  
                } 
                
                // Emails are read for each contact, whether or not it has phone numbers.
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
                emailCur.close();
                if (contact.getName().length() > 0 && (contact.getMobileAddress().size() > 0 || contact.getEmailAddress().size() > 0))
                {
                	contacts.add(contact);
                }
        	}
         }
         
         cursor.close();
         return ret;
    }
    
    /**
     * Reads, trims and writes in sequence, stopping at the first -1 or -2, with progress message
     * 1017 before reading and 1019 before writing.
     */
    public int importFromPhoneBook(){
    	RpmmsLog.log("---------------import contact phoneBook start---------------");
    	int ret = -1;
    	Vector<Contact> contacts = new Vector<Contact>();
    	notifyMessage(new ImMessageInfo(1017,	ImMessageInfo.getMessage(1017)));
    	ret = getContactsFromPhoneBook(contacts);
    	if (ret == -2)
        {
        	ret = -2;
        }
        else
        {
        	ret = trimContactData(contacts);
        	if (ret == -1)
        	{
        		ret = -1;
        	}
        	else if(ret == -2)
        	{
        		ret = -2;
        	}
        	else
        	{
        		// The gathered vector is no longer needed once trimmed; the working lists carry
        		// what the write uses.
        		contacts.removeAllElements();
        		notifyMessage(new ImMessageInfo(1019,	ImMessageInfo.getMessage(1019)));
        		ret = clearUpContactData();
        		if (ret == -1)
        		{
        			ret = -1;
        		}
        		else if(ret == -2)
        		{
        			ret = -2;
        		}
        		else if(isCancel())
        		{
        			ret = -2;
        		}
        		else
        		{
        			ret = 0;
        		}
        	}
        }
        return ret;
    }
    
    /**
     * Each file is parsed and trimmed in turn against the shared working lists, then one batch
     * write follows. Returns -1 when files is null or trimming fails, and -2 on cancel.
     */
    public int importFromFile()
    {
    	RpmmsLog.log("---------------import contact file start---------------");
        int ret = -1;
        Vector<Contact> contacts;
        
        if (files != null)
        {
            contacts = new Vector< Contact >();
            notifyMessage(new ImMessageInfo(1017, ImMessageInfo.getMessage(1017)));
            for (int i = 0; i < files.length; ++i)
            {
                 if (isCancel())
                 {
                	// Cancelling between files returns before any write, so nothing is stored and
                	// no operation is recorded.
                	return -2;
                 }
                 
                 try
                 {
                     // importContactFile adds to contacts; on IOException whatever that file added
                     // is discarded and the next file is tried.
                     VCard.newInstance().importContactFile(files[i], contacts);
                 }
                 catch(IOException e)
                 {
                     e.printStackTrace();
                     RpmmsLog.log("import contact file " + files[i] + " error");
                     contacts.removeAllElements();
                     continue;
                 }
                 
                 RpmmsLog.log("---------------import contact file trim data---------------");
                 ret = trimContactData(contacts);
                 if (ret == -1)
                 {
                	 return -1;
                 }
                 else if (ret == -2)
                 {
                	 return -2;
                 }
                 else
                 {
                     // Clearing after each trim keeps one file's contacts from being trimmed again
                     // with the next.
                     contacts.removeAllElements();
                 }
            }

            // When no file could be read, nothing was trimmed and the working lists are unmade.
            if (appendContacts == null)
            {
            	initContactVector();
            }

        	notifyMessage(new ImMessageInfo(1019, ImMessageInfo.getMessage(1019)));
        	ret = clearUpContactData();
        	if (ret == -1)
        	{
        		ret = -1;
        	}
        	else if (ret == -2)
        	{
        		ret = -2;
        	}
        	else if(isCancel())
			{
				ret = -2;
			}
			else
			{
        		ret = 0;
			}
        	return ret;
        }
        
        return -1;
    }
    
    @Override
    public TransactionStatus processResponse(Packet response)
    {
        // Any response packet ends the transaction as completed.
        return TransactionStatus.TRANSACTION_COMPLETED;
    }
    
    @Override
    public TransactionStatus processResponseError(RpmmsErrorInfo error)
    {
        return null;
    }
    
    /**
     * Maps the import result: 0 sends 1020 with the operation list, -1 reports error -1109, and -2
     * sends 1016 with whatever operations were written.
     */
    @Override
    public void onTransact()
    {
        int ret = -1;
        
        switch(mTask)
        {
            case TSK_IMPORT_FILE:
                ret = importFromFile();
                if (ret == 0)
                {
                	notifyMessage(new ImMessageInfo(1020, ImMessageInfo.getMessage(1020), contactOPList));
                }
                else if (ret == -1)
                {
                	notifyCompletionError(new RpmmsErrorInfo(-1109));
                }
                else if (ret == -2)
                {
                	RpmmsLog.log("cancel cancel cancel");
                	notifyMessage(new ImMessageInfo(1016, ImMessageInfo.getMessage(1016), contactOPList));
                }
                break;
                
            case TSK_IMPORT_PHONEBOOK:
            	ret = importFromPhoneBook();
            	if (ret == 0)
                {
                	notifyMessage(new ImMessageInfo(1020, ImMessageInfo.getMessage(1020), contactOPList));
                }
                else if (ret == -1)
                {
                	notifyCompletionError(new RpmmsErrorInfo(-1109));
                }
                else if (ret == -2)
                {
                	RpmmsLog.log("cancel cancel cancel");
                	notifyMessage(new ImMessageInfo(1016, ImMessageInfo.getMessage(1016), contactOPList));
                }
            	break;
        }
    }
}
