/*
 * Checked failure of an IMAP exchange, holding the server Response when built from one; getRest
 * gives that response's text, else the message.
 */
package com.branevik.utils.mail.imap;

/**
 * A protocol-level failure, optionally carrying the server response that
 * caused it.
 */
class ProtocolException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is null after deserialization and getRest falls back to the message.
	 */
	final transient Response response;

	ProtocolException(String message) {
		super(message);
		response = null;
	}

	ProtocolException(String message, Throwable cause) {
		super(message, cause);
		response = null;
	}

	ProtocolException(Response response) {
		super(response.toString());
		this.response = response;
	}

	String getRest() {
		return response == null ? getMessage() : response.getRest();
	}
}
