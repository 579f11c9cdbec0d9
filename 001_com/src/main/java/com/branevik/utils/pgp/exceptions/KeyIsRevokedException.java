/*
 * PGPException subtype offering a message constructor and a message-plus-cause constructor, each
 * delegating straight to the superclass.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class KeyIsRevokedException extends PGPException {
	private static final long serialVersionUID = 1L;

	public KeyIsRevokedException(String message) {
		super(message);
	}
	
	public KeyIsRevokedException(String message, Throwable cause) {
		super(message, cause);
	}
}
