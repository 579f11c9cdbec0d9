package com.branevik.as2core;

import java.io.IOException;

/**
 * Checked exception of the AS2 core, carrying the {@link Failure} disposition
 * to report to the partner.
 */
public class As2Exception extends IOException {
	private static final long serialVersionUID = 1L;

	private final Failure failure;

	public As2Exception(Failure failure, String message) {
		super(message);
		this.failure = failure == null ? Failure.UNEXPECTED_PROCESSING_ERROR : failure;
	}

	public As2Exception(Failure failure, String message, Throwable cause) {
		super(message, cause);
		this.failure = failure == null ? Failure.UNEXPECTED_PROCESSING_ERROR : failure;
	}

	public Failure failure() {
		return failure;
	}

	/**
	 * Normalizes any throwable into this type: already-wrapped exceptions are
	 * returned as-is; everything else is wrapped with the given fallback
	 * disposition.
	 */
	public static As2Exception wrap(Throwable t, Failure fallback, String context) {
		if (t instanceof As2Exception) {
			return (As2Exception) t;
		}
		String msg = context == null ? String.valueOf(t) : context + ": " + t;
		return new As2Exception(fallback, msg, t);
	}
}
