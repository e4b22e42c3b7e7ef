/*
 * Builds an ImErrorInfo whose text is derived from its code.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.ImErrorInfo;

/**
 * An error of the app's own services, its text given by its code.
 */
public class RpmmsErrorInfo extends ImErrorInfo {
	public RpmmsErrorInfo(int code) {
		super(code, getText(code));
	}

	/**
	 * Static, because its result is needed in the super call, before the object exists. Example:
	 * code 7 gives "Error 7".
	 */
	private static String getText(int code) {
		switch (code) {
		case -1109: return "Import failed";
		default: return "Error " + code;
		}
	}
}
