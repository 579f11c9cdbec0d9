package com.branevik.as2core;

/**
 * A configured resource {@link Limits} limit was exceeded while reading
 * untrusted input. Carries the name and value of the exceeded limit.
 */
public class LimitExceededException extends As2Exception {
	private static final long serialVersionUID = 1L;

	private final String limitName;
	private final long limit;

	public LimitExceededException(String limitName, long limit) {
		this(Failure.LIMIT_EXCEEDED, limitName, limit);
	}

	public LimitExceededException(Failure failure, String limitName, long limit) {
		super(failure, limitName + " exceeds the limit of " + limit);
		this.limitName = limitName;
		this.limit = limit;
	}

	public String limitName() {
		return limitName;
	}

	public long limit() {
		return limit;
	}
}
