package com.branevik.as2core.cms.signed;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.crypto.DigestAlg;

/**
 * The signature can only be verified with the content digested with an algorithm that was not
 * supplied, and the content itself is not available.
 */
public final class MissingDigestException extends As2Exception {
	private static final long serialVersionUID = 1;

	private final DigestAlg needed;

	public MissingDigestException(DigestAlg needed) {
		super(Failure.UNEXPECTED_PROCESSING_ERROR,
				"the signature needs the content digested with " + needed + " (or the content itself) to be verified");
		this.needed = needed;
	}

	/** The digest the content must be digested with. */
	public DigestAlg needed() {
		return needed;
	}
}
