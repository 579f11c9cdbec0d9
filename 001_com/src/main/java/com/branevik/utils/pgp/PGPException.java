package com.branevik.utils.pgp;

/** A failure of the PGP library; the exceptions package holds its specific kinds. */
public class PGPException extends Exception {
	private static final long serialVersionUID = 1L;

	public PGPException(String message) {
		super(message);
	}

	public PGPException(String message, Throwable cause) {
		super(message, cause);
	}
}
