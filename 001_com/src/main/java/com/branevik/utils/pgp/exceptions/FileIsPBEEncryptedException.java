/*
 * Built like its sibling exceptions: a PGPException with one constructor taking a message and
 * another also taking a cause.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class FileIsPBEEncryptedException extends PGPException {
	private static final long serialVersionUID = 1L;

	public FileIsPBEEncryptedException(String message) {
		super(message);
	}
	
	public FileIsPBEEncryptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
