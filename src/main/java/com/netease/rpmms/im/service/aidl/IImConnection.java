/*
 * Gives remote callers the contact list manager of the connection.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.RemoteException;

/**
 * The signed-in connection of the app.
 */
public interface IImConnection {
	IRpmmsContactListManager getRpmmsContactListManager() throws RemoteException;
}
