package com.branevik.utils.json;

/**
 * Thrown when JSON text cannot be parsed; carries the character position of the fault.
 */
public class JSONParseException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int position;

	public JSONParseException(String message, int position) {
		super(message + " at position " + position);
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
