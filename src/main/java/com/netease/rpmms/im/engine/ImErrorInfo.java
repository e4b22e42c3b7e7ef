/*
 * Holds an error code with its text; when one arrives, PbImportActivity shows the text and ends
 * the import.
 */
package com.netease.rpmms.im.engine;

/**
 * An error code with its text.
 */
public class ImErrorInfo {
	private final int mCode;
	private final String mDescription;

	public ImErrorInfo(int code, String description) {
		mCode = code;
		mDescription = description;
	}

	public int getCode() { return mCode; }
	public String getDescription() { return mDescription; }
}
