/*
 * Carries a Failure kind through As2Exception; parse errors default to MALFORMED unless a caller
 * picks another kind.
 */
package com.branevik.as2core.mime;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

/**
 * The message's MIME structure is broken, for example a header block that
 * does not parse.
 */
public class MimeException extends As2Exception {
	private static final long serialVersionUID = 1L;

	/** A structural failure answers {@link Failure#MALFORMED}. */
	public MimeException(String message){
		super(Failure.MALFORMED, message);
	}

	/** Use when a structural failure carries a more precise failure kind. */
	public MimeException(Failure failure, String message){
		super(failure, message);
	}

	/**
	 * Also reports MALFORMED; no constructor takes both a failure kind and a cause.
	 */
	public MimeException(String message, Throwable cause){
		super(Failure.MALFORMED, message, cause);
	}
}
