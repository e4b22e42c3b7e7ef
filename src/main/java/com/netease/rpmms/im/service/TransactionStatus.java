/*
 * Result of a transaction phase; TRANSACTION_COMPLETED is the only value.
 */
package com.netease.rpmms.im.service;

/**
 * What a transaction's phase ends in.
 */
public enum TransactionStatus {
	TRANSACTION_COMPLETED
}
