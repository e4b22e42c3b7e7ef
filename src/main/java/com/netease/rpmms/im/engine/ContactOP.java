/*
 * Pairs a contact id with the kind of change made to it; ImMessageInfo carries a list of these.
 */
package com.netease.rpmms.im.engine;

/**
 * One contact that an operation touched: op 1 added, 2 modified, 3 deleted.
 */
public class ContactOP {
	private final long mId;
	private final int mOp;

	public ContactOP(long id, int op) {
		mId = id;
		mOp = op;
	}

	public long getId() { return mId; }
	public int getOp() { return mOp; }
}
