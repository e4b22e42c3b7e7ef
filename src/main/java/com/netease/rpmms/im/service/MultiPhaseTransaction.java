/*
 * Base of the tasks that the transaction manager runs: a subclass does its work in onTransact on
 * the manager's thread and reports through mCompletionCallback. cancel may be called from another
 * thread, which is why the flag is volatile.
 */
package com.netease.rpmms.im.service;

/**
 * A task that RpmmsTransactionManager runs off the main thread. It reports through its
 * completion callback and stops at its next check of isCancel once cancelled.
 */
public abstract class MultiPhaseTransaction {
	protected RpmmsTransactionManager mTransactionMgr;
	protected AsyncCompletion mCompletionCallback;
	private volatile boolean mCancel = false;

	public MultiPhaseTransaction(RpmmsTransactionManager transactionMgr, AsyncCompletion completionCallback) {
		mTransactionMgr = transactionMgr;
		mCompletionCallback = completionCallback;
	}

	public void cancel() {
		mCancel = true;
	}

	public boolean isCancel() {
		return mCancel;
	}

	/**
	 * The signed-in account whose contacts the task works on.
	 */
	public long getUserId() {
		// Delegates to the manager, so all tasks of one manager share its account.
		return mTransactionMgr.getUserId();
	}

	public abstract void onTransact();

	/**
	 * A task without a server phase completes at once.
	 */
	public TransactionStatus processResponse(Packet response) {
		return TransactionStatus.TRANSACTION_COMPLETED;
	}

	public TransactionStatus processResponseError(RpmmsErrorInfo error) {
		return TransactionStatus.TRANSACTION_COMPLETED;
	}
}
