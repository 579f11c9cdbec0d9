/*
 * Raised by PGPKeyPair when no secret ring loads or its primary key ID differs from the public
 * ring's.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class WrongPrivateKeyException extends PGPException {
	private static final long serialVersionUID = 1L;

	public WrongPrivateKeyException(String message) {
		super(message);
	}
	
	public WrongPrivateKeyException(String message, Throwable cause) {
		super(message, cause);
	}
}
