/*
 * PGPException subtype; both constructors hand their message, and in the second a cause, directly
 * to the superclass.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class KeyIsExpiredException extends PGPException {
	private static final long serialVersionUID = 1L;

	public KeyIsExpiredException(String message) {
		super(message);
	}
	
	public KeyIsExpiredException(String message, Throwable cause) {
		super(message, cause);
	}
}
