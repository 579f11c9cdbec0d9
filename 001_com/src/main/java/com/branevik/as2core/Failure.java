package com.branevik.as2core;

/**
 * AS2 processing dispositions, carrying the disposition modifier texts
 * reported in the MDN.
 */
public enum Failure {
	AUTHENTICATION_FAILED("error", "authentication-failed", false),
	DECOMPRESSION_FAILED("error", "decompression-failed", false),
	DECRYPTION_FAILED("error", "decryption-failed", false),
	INSUFFICIENT_SECURITY("error", "insufficient-message-security", false),
	INTEGRITY_CHECK_FAILED("error", "integrity-check-failed", false),
	UNEXPECTED_PROCESSING_ERROR("error", "unexpected-processing-error", false),
	DUPLICATE_FILENAME("error", "duplicate-filename", false),
	ILLEGAL_FILENAME("error", "illegal-filename", false),
	INVALID_MESSAGE_ID("error", "invalid-message-id", false),
	UNKNOWN_TRADING_PARTNER("error", "unknown-trading-partner", false),
	UNKNOWN_TRADING_RELATIONSHIP("error", "unknown-trading-relationship", false),
	/** Failed-type MDN (disposition "...failed/failure: ..."), not "error". */
	UNSUPPORTED_FORMAT("failure", "unsupported format", true),
	UNSUPPORTED_MIC_ALGORITHMS("failure", "unsupported MIC-algorithms", true),
	/** Generic malformed input: reported as a plain processing error. */
	MALFORMED("error", "unexpected-processing-error", false),
	LIMIT_EXCEEDED(null, null, false),
	TRANSPORT(null, null, false);

	private final String modifierKind;
	private final String modifierText;
	private final boolean failedType;

	Failure(String modifierKind, String modifierText, boolean failedType) {
		this.modifierKind = modifierKind;
		this.modifierText = modifierText;
		this.failedType = failedType;
	}

	/** Disposition modifier kind (error / failure), or null when no modifier applies. */
	public String modifierKind() {
		return modifierKind;
	}

	/** Disposition-modifier text, or null when no modifier applies. */
	public String modifierText() {
		return modifierText;
	}

	/** True for the failed-type dispositions (e.g. "failed/failure: unsupported format"). */
	public boolean isFailedType() {
		return failedType;
	}

	public boolean hasDisposition() {
		return modifierKind != null;
	}
}
