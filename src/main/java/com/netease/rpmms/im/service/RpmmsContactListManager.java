/*
 * Holds one account's contact list service. Each do… method wraps its work in a
 * MultiPhaseTransaction, hands it to the RpmmsTransactionManager that this instance owns, and
 * returns the task id at once. The work runs later on that manager's single thread. The task
 * reports through a Dispatcher, which forwards every error and message first to the in-process
 * listeners and then to the remote ones. The static helpers read contacts through ContactDB, and
 * combine or index their addresses without writing to the database.
 */
package com.netease.rpmms.im.service;

import android.content.Context;
import android.os.RemoteException;

import com.netease.rpmms.email.activity.setup.PbFirstCopyFrom;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.provider.ContactDBTransaction;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms.utils.pinyin.PinYin1;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in account's contact list: its lookups, and its tasks (import, delete, add), which
 * run on the transaction manager's thread and report to both kinds of listener.
 */
public class RpmmsContactListManager implements IRpmmsContactListManager {
	private final Context mContext;
	private final RpmmsTransactionManager mTransactionMgr;
	/**
	 * Copy-on-write lists let listeners be added or removed while the worker thread is iterating
	 * over them in a Dispatcher.
	 */
	private final List<IRpmmsContactListListener> mRemoteListeners = new CopyOnWriteArrayList<IRpmmsContactListListener>();
	private final List<RpmmsContactListListener> mListeners = new CopyOnWriteArrayList<RpmmsContactListListener>();

	/** Hands a task's reports to every listener. */
	private class Dispatcher implements AsyncCompletion {
		public void onError(ImErrorInfo error) {
			for (RpmmsContactListListener l : mListeners) {
				l.onError(error);
			}
			// Each remote call is caught on its own, so one failing listener does not stop the
			// rest.
			for (IRpmmsContactListListener l : mRemoteListeners) {
				try {
					l.onError(error);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		public void onMessage(ImMessageInfo message) {
			for (RpmmsContactListListener l : mListeners) {
				l.onMessage(message.getCode(), message);
			}
			for (IRpmmsContactListListener l : mRemoteListeners) {
				try {
					l.onMessage(message.getCode(), message);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public RpmmsContactListManager(Context context, long accountId) {
		mContext = context;
		// Each manager has its own executor thread, so its tasks run in the order they were
		// submitted.
		mTransactionMgr = new RpmmsTransactionManager(accountId);
	}

	public void registerContactListListener(IRpmmsContactListListener listener) {
		if (!mRemoteListeners.contains(listener)) {
			mRemoteListeners.add(listener);
		}
	}

	public void unregisterContactListListener(IRpmmsContactListListener listener) {
		mRemoteListeners.remove(listener);
	}

	public void addContactListListener(RpmmsContactListListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeContactListListener(RpmmsContactListListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Copies the system contacts in, under the account rule of accountName (null for none). A
	 * completed copy records that the first copy from the phone is done.
	 */
	public int doImportPhoneContact(String accountName) {
		return mTransactionMgr.execute(new ContactImportTransaction(ContactImportTransaction.TSK_IMPORT_PHONEBOOK,
				accountName == null ? null : new String[] { accountName }, mTransactionMgr, new Dispatcher() {
					@Override
					public void onMessage(ImMessageInfo message) {
						// The flag is set before the listeners hear the message, so they can rely
						// on it.
						if (message.getCode() == 1020) {
							PbFirstCopyFrom.SetContactsCopyed(mContext, true);
						}
						super.onMessage(message);
					}
				}));
	}

	/** Imports the vCard files. */
	public int doImportFileContact(String[] files) {
		return mTransactionMgr.execute(new ContactImportTransaction(ContactImportTransaction.TSK_IMPORT_FILE,
				files, mTransactionMgr, new Dispatcher()));
	}

	/** Deletes the contacts: 1030 when done, 1032 when cancelled before the write. */
	public int doDeleteContacts(final long[] uids) {
		return mTransactionMgr.execute(new MultiPhaseTransaction(mTransactionMgr, new Dispatcher()) {
			@Override
			public void onTransact() {
				// Boxed one by one, because Arrays.asList of a long[] would give a one-element
				// List<long[]>.
				Long[] ids = new Long[uids.length];
				for (int i = 0; i < uids.length; i++) {
					ids[i] = uids[i];
				}
				// isCancel is checked only once, before the write. A false result from the batch
				// takes the same 1032 branch.
				if (isCancel() || !ContactDBTransaction.applyBatchContact(mContext, null, null, Arrays.asList(ids), getUserId())) {
					mCompletionCallback.onMessage(new ImMessageInfo(1032, ImMessageInfo.getMessage(1032)));
				} else {
					mCompletionCallback.onMessage(new ImMessageInfo(1030, ImMessageInfo.getMessage(1030)));
				}
			}
		});
	}

	/** Adds one contact with its pinyin, marked changed for sync; 1028 reports it, after this returns. */
	public int doAddContact(final Contact contact) {
		return mTransactionMgr.execute(new MultiPhaseTransaction(mTransactionMgr, new Dispatcher()) {
			@Override
			public void onTransact() {
				// Runs on the worker thread and changes the caller's contact. After a successful
				// batch the contact also carries its new id and TYPE_PHONEBOOK.
				String[] pinyin = PinYin1.getInstance().getPinYin(contact.getName());
				contact.setPinyin(pinyin[0]);
				contact.setFirstLetter(pinyin[1]);
				contact.setIsLog(true);
				contact.setAccountId(getUserId());
				if (ContactDBTransaction.applyBatchContact(mContext, Arrays.asList(contact), null, null, getUserId())) {
					mCompletionCallback.onMessage(new ImMessageInfo(1028, ImMessageInfo.getMessage(1028)));
				} else {
					// The error reaches every listener through Dispatcher.onError, and no 1028
					// message follows.
					mCompletionCallback.onError(new RpmmsErrorInfo(-1109));
				}
			}
		});
	}

	public void cancelTransaction(int taskId) {
		mTransactionMgr.cancel(taskId);
	}

	public static Contact getContactByUID(Context context, long uid) {
		List<Contact> list = ContactDB.getContacts(context, "_id = ?", new String[] { String.valueOf(uid) });
		// An empty result gives null; otherwise only the first contact in the list is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	public static Contact getContactByName(Context context, String name, long accountId) {
		List<Contact> list = ContactDB.getContacts(context, "name = ? AND belongtoaccount = ?",
				new String[] { name, String.valueOf(accountId) });
		// When several contacts of the account share the name, only the first in the returned list
		// is used.
		return list.isEmpty() ? null : list.get(0);
	}

	public static Contact[] getAllContacts(Context context, long accountId) {
		List<Contact> list = ContactDB.getContacts(context, "belongtoaccount = ?", new String[] { String.valueOf(accountId) });
		return list.toArray(new Contact[list.size()]);
	}

	/** Adds to target the numbers and emails of source that it lacks. */
	public static void merge(Contact target, Contact source) {
		for (Address a : source.getMobileAddress()) {
			// Duplicates are judged by Address.equals. The entries from source are appended after
			// target's own entries.
			if (!target.getMobileAddress().contains(a)) {
				target.getMobileAddress().add(a);
			}
		}
		for (Address a : source.getEmailAddress()) {
			if (!target.getEmailAddress().contains(a)) {
				target.getEmailAddress().add(a);
			}
		}
	}

	/** Gives target the numbers and emails of source in place of its own. */
	public static void displaceMobileAndEmail(Contact target, Contact source) {
		// Clearing before addAll leaves target with exactly source's entries, in source's order.
		target.getMobileAddress().clear();
		target.getMobileAddress().addAll(source.getMobileAddress());
		target.getEmailAddress().clear();
		target.getEmailAddress().addAll(source.getEmailAddress());
	}

	/** Gathers the contact's numbers and emails that the lists lack. */
	public static void addNewMobilesOrNewEmails(List<String> mobiles, List<String> emails, Contact contact) {
		for (Address a : contact.getMobileAddress()) {
			// Compares by full-name string, with a linear scan for each address.
			if (!mobiles.contains(a.getFullName())) {
				mobiles.add(a.getFullName());
			}
		}
		for (Address a : contact.getEmailAddress()) {
			if (!emails.contains(a.getFullName())) {
				emails.add(a.getFullName());
			}
		}
	}

	/** Maps each number and email of the contact to its id. */
	public static void addMobileOrEmailToTable(Contact contact, Hashtable<String, Long> table) {
		for (Address a : contact.getMobileAddress()) {
			// An address shared by two contacts maps to whichever contact was added last.
			// Hashtable throws NullPointerException on a null full name.
			table.put(a.getFullName(), contact.getId());
		}
		for (Address a : contact.getEmailAddress()) {
			table.put(a.getFullName(), contact.getId());
		}
	}
}
