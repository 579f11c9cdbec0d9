/*
 * PGPException subtype whose two constructors pass a message, and optionally its underlying cause,
 * straight to the superclass constructor.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class DetachedSignatureException extends PGPException {
	private static final long serialVersionUID = 1L;

	public DetachedSignatureException(String message) {
		super(message);
	}

	public DetachedSignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
