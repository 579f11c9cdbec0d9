package net.sydavik;

import java.io.IOException;

/**
 * A QUIC protocol error, carrying the RFC 9000 section 20 error code that should be sent to the
 * peer in a {@code CONNECTION_CLOSE} frame.
 *
 * <p>For crypto-level alerts the code is {@code 0x100 + tlsAlert} (see {@link #isCryptoError()}).
 */
public class QuicException extends IOException {

	private static final long serialVersionUID = 1L;

	/** The transport error code to put in the CONNECTION_CLOSE frame. */
	private final long errorCode;

	/** The frame type that triggered the error (RFC 9000 section 19.19), or {@code 0}. */
	private final long frameType;

	/** Flag to override default value of {@link #looksLikeApplicationError()} */
	private boolean applicationError;


	public QuicException(TransportError error, String message) {
		this(error.code(), 0L, message, null);
	}

	public QuicException(TransportError error, String message, Throwable cause) {
		this(error.code(), 0L, message, cause);
	}

	public QuicException(long errorCode, long frameType, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
		this.frameType = frameType;
	}

	public static QuicException frameEncoding(long frameType, String message) {
		return new QuicException(TransportError.FRAME_ENCODING_ERROR.code(), frameType, message, null);
	}

	/** The error code to transmit. */
	public long errorCode() {
		return errorCode;
	}

	/** The frame type that caused this, or {@code 0} if not from a frame. */
	public long frameType() {
		return frameType;
	}

	/** Whether this is a crypto-level (TLS alert) error. */
	public boolean isCryptoError() {
		return TransportError.isCryptoError(errorCode);
	}

	/** Whether this {@linkplain #getMessage() message} is output as-is: if not, it is prefixed with
	 * the name of {@link #errorCode()}.
	 */
	private boolean looksLikeApplicationError() {
		return this.applicationError;
	}

	/**
	 * Mark this exception to have application issued errors output as-is (vs. prefixing with name
	 * of the {@link #errorCode()}).
	 *
	 * @return This exception for fluent calls.
	 */
	public QuicException asApplicationError() {
		this.applicationError = true;
		return this;
	}

	@Override
	public String getMessage() {

		final String msg = looksLikeApplicationError() ? super.getMessage()
				: TransportError.describe(this.errorCode) + ": " + super.getMessage();
		return this.frameType == 0 ? msg : msg + String.format(" (frame type 0x%x)", this.frameType);
	}
}
