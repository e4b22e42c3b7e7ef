/*
 * Remote interface of RpmmsContactListManager, whose calls can fail with RemoteException.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.RemoteException;

/**
 * The contact list manager's tasks, for the screens. Each task returns the id that
 * cancelTransaction takes, and reports to the registered listeners.
 */
public interface IRpmmsContactListManager {
	void registerContactListListener(IRpmmsContactListListener listener) throws RemoteException;

	void unregisterContactListListener(IRpmmsContactListListener listener) throws RemoteException;

	int doImportPhoneContact(String accountName) throws RemoteException;

	int doImportFileContact(String[] files) throws RemoteException;

	int doDeleteContacts(long[] uids) throws RemoteException;

	/**
	 * Only sets the task's cancel flag. A task that has already passed its check runs to the end.
	 */
	void cancelTransaction(int taskId) throws RemoteException;
}
