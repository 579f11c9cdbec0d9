/*
 * PGPException subtype with only a message constructor; none of its constructors accepts an
 * underlying cause.
 */
package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class IntegrityCheckException extends PGPException {
	private static final long serialVersionUID = 1L;

	public IntegrityCheckException(String message) {
		super(message);
	}
}
