/*
 * Extends WrongPrivateKeyException, so any handler catching that type, or PGPException above it,
 * also catches this one.
 */
package com.branevik.utils.pgp.exceptions;

public class NoPrivateKeyFoundException extends WrongPrivateKeyException {
	private static final long serialVersionUID = 1L;

	public NoPrivateKeyFoundException(String message) {
		super(message);
	}

	public NoPrivateKeyFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
