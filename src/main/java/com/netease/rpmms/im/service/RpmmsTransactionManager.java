/*
 * Queues transactions on one single-thread executor, so they run in submission order and never
 * overlap. execute registers each transaction under a new id before submitting it. The runnable
 * removes it when onTransact ends, even when it ends by an exception. cancel looks the id up in
 * that map and only sets the transaction's flag.
 */
package com.netease.rpmms.im.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the account's transactions one after another on a background thread. Each gets a task id
 * by which it can be cancelled while it waits or runs.
 */
public class RpmmsTransactionManager {
	private final long mUserId;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Map<Integer, MultiPhaseTransaction> mTransactions = new ConcurrentHashMap<Integer, MultiPhaseTransaction>();
	private final AtomicInteger mNextId = new AtomicInteger(1);

	public RpmmsTransactionManager(long userId) {
		mUserId = userId;
	}

	public long getUserId() {
		return mUserId;
	}

	public int execute(final MultiPhaseTransaction transaction) {
		final int id = mNextId.getAndIncrement();
		mTransactions.put(id, transaction);
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					transaction.onTransact();
				} finally {
					mTransactions.remove(id);
				}
			}
		});
		return id;
	}

	public void cancel(int id) {
		MultiPhaseTransaction transaction = mTransactions.get(id);
		// An id that has finished or never existed is ignored.
		if (transaction != null) {
			transaction.cancel();
		}
	}
}
