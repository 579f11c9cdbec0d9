package com.branevik.as2core.client;

/**
 * The outcome of one outbound attempt or receipt.
 */
public enum Outcome {
	DELIVERED,
	DELIVERED_WITH_WARNING,
	ACCEPTED,
	ASYNC_PENDING,
	REJECTED,
	MIC_MISMATCH,
	MDN_INVALID,
	NO_MDN,
	RETRYABLE,
	FATAL
}
