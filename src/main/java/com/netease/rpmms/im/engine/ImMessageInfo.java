/*
 * Holds a task message's code, text and touched contacts; the two-argument constructor leaves the
 * contact list null.
 */
package com.netease.rpmms.im.engine;

import java.util.List;

/**
 * A progress or result message of a task, with the contacts it touched.
 */
public class ImMessageInfo {
	private final int mCode;
	private final String mDescription;
	private final List<ContactOP> mContactOPs;

	public ImMessageInfo(int code, String description) {
		this(code, description, null);
	}

	public ImMessageInfo(int code, String description, List<ContactOP> contactOPs) {
		mCode = code;
		mDescription = description;
		mContactOPs = contactOPs;
	}

	public int getCode() { return mCode; }
	public String getDescription() { return mDescription; }
	public List<ContactOP> getContactOPs() { return mContactOPs; }

	/**
	 * Maps a code to fixed English text; any other code gives "Message " followed by the number,
	 * e.g. 1018 gives "Message 1018".
	 */
	public static String getMessage(int code) {
		switch (code) {
		case 1016: return "Import cancelled";
		case 1017: return "Reading contacts";
		case 1019: return "Saving contacts";
		case 1020: return "Import complete";
		case 1028: return "Contact added";
		case 1030: return "Delete complete";
		case 1032: return "Delete cancelled";
		default: return "Message " + code;
		}
	}
}
