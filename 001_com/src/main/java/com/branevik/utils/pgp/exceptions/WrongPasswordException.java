package com.branevik.utils.pgp.exceptions;

import com.branevik.utils.pgp.PGPException;

public class WrongPasswordException extends PGPException {
	private static final long serialVersionUID = 1L;

	public WrongPasswordException(String message) {
		super(message);
	}
	
	public WrongPasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}
