/*
 * Callback that a MultiPhaseTransaction reports into; the contact list manager's Dispatcher
 * implements it.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;

/**
 * Receives a transaction's progress, result and error.
 */
public interface AsyncCompletion {
	void onError(ImErrorInfo error);

	void onMessage(ImMessageInfo message);
}
