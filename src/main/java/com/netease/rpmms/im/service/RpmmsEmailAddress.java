/*
 * Address subclass for emails; it passes the string unchanged to the Address constructor.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.Address;

/**
 * An email address; equal to any Address with the same address.
 */
public class RpmmsEmailAddress extends Address {
	public RpmmsEmailAddress(String address) {
		super(address);
	}
}
