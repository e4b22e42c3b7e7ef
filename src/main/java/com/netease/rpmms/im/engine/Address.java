/*
 * An immutable pair of a full name and a state byte. equals and hashCode use the name alone, so
 * list lookups match addresses regardless of state.
 */
package com.netease.rpmms.im.engine;

/**
 * A contact's mobile number or email address. Two addresses are equal when their full names are.
 */
public class Address {
	private final String mFullName;
	private final byte mState;

	public Address(String fullName) {
		this(fullName, (byte) 0);
	}

	/**
	 * state holds the rpmms.Mobile state bits of a mobile number; 0 is not registered.
	 */
	public Address(String fullName, byte state) {
		mFullName = fullName;
		mState = state;
	}

	public String getFullName() {
		return mFullName;
	}

	public byte getState() {
		return mState;
	}

	@Override
	public boolean equals(Object o) {
		// Two addresses with the same number but different states are equal, which lets the editor
		// find an existing number and keep its state.
		return o instanceof Address && mFullName.equals(((Address) o).mFullName);
	}

	@Override
	public int hashCode() {
		return mFullName.hashCode();
	}
}
