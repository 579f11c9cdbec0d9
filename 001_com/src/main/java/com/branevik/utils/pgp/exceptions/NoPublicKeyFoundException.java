/*
 * Thrown by the PGPKeyPair constructors when the input holds no usable key, with any read
 * IOException attached as cause.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class NoPublicKeyFoundException extends PGPException {
	private static final long serialVersionUID = 1L;

	public NoPublicKeyFoundException(String message) {
		super(message);
	}

	public NoPublicKeyFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
