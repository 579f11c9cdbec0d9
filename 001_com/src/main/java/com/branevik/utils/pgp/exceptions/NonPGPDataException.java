/*
 * PGPException subtype; one constructor forwards a message, the other a message plus cause, to the
 * superclass.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class NonPGPDataException extends PGPException {
	private static final long serialVersionUID = 1L;

	public NonPGPDataException(String message) {
		super(message);
	}
	
	public NonPGPDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
