/*
 * Reports an OpenPGP failure as an IOException with an optional numeric reason, so callers can
 * tell causes apart by code instead of by message text.
 */
package com.branevik.utils.openpgp;

import java.io.IOException;

/** OpenPGP decode/encode failure (bad armor, wrong password, integrity check). */
public class PgpException extends IOException {
	private static final long serialVersionUID = 1L;

	/** Reasons a message can be rejected. */
	public static final int NOT_OPENPGP = 1, WRONG_PASSWORD = 2, NO_MATCHING_KEY = 3, PASSWORD_NEEDED = 4,
			KEY_NEEDED = 5, INTEGRITY = 6, DETACHED_SIGNATURE = 7, SESSION_KEY_CHECK = 8, BAD_ARMOR = 9;

	/**
	 * One of the constants above, or 0 when built through a constructor without a reason, which
	 * matches none of them.
	 */
	public final int reason;

	public PgpException(String message) {
		this(0, message, null);
	}

	public PgpException(String message, Throwable cause) {
		this(0, message, cause);
	}

	public PgpException(int reason, String message) {
		this(reason, message, null);
	}

	public PgpException(int reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}
}
