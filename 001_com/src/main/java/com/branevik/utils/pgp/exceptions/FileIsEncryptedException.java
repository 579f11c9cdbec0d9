/*
 * PGPException subtype with a message-only constructor and a second one that also passes the
 * causing exception to the superclass.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class FileIsEncryptedException extends PGPException {
	private static final long serialVersionUID = 1L;

	public FileIsEncryptedException(String message) {
		super(message);
	}
	
	public FileIsEncryptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
