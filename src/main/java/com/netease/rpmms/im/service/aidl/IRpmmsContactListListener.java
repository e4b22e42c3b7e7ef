/*
 * Remote counterpart of RpmmsContactListListener; each call can fail with RemoteException.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.RemoteException;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;

/**
 * Listener of the contact list manager's tasks, for the screens.
 */
public interface IRpmmsContactListListener {
	void onError(ImErrorInfo error) throws RemoteException;

	void onMessage(int code, ImMessageInfo message) throws RemoteException;

	/**
	 * Abstract and empty, so an implementer must supply both callbacks.
	 */
	public static abstract class Stub implements IRpmmsContactListListener {
	}
}
