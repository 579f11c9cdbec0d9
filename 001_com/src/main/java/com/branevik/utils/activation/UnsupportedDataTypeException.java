/*
 * An IOException raised when an object cannot be converted to or from bytes for its MIME type.
 */
package com.branevik.utils.activation;

import java.io.IOException;

public class UnsupportedDataTypeException extends IOException {
	private static final long serialVersionUID = 1L;

	public UnsupportedDataTypeException() {
	}

	public UnsupportedDataTypeException(String s) {
		super(s);
	}
}
