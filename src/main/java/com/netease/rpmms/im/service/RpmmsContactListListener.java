/*
 * In-process counterpart of IRpmmsContactListListener; the Dispatcher passes the message's code as
 * messageId.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;

/**
 * In-process listener of the contact list manager's tasks.
 */
public interface RpmmsContactListListener {
	void onError(ImErrorInfo error);

	void onMessage(int messageId, ImMessageInfo messageInfo);
}
