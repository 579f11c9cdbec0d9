package net.sydavik;

/**
 * QUIC transport error codes (RFC 9000 section 20), carried in {@code CONNECTION_CLOSE} frames and
 * identifying why a connection terminated.
 * <p>
 * Codes {@code 0x0}..{@code 0x10} are the generic transport errors; the range
 * {@code 0x100..0x1FF} corresponds to TLS alerts, {@code 0x100 + alert}, (RFC 9001 section 4.8)
 * (expressed as {@link #cryptoError(int)}).
 */
public enum TransportError {

	/** An endpoint uses this with {@code CONNECTION_CLOSE} to signal that the connection is being
	 * closed abruptly in the absence of any error. */
	NO_ERROR(0x0),
	/** The endpoint encountered an internal error and cannot continue with the connection. */
	INTERNAL_ERROR(0x1),
	/** The server refused to accept a new connection. */
	CONNECTION_REFUSED(0x2),
	/** An endpoint received more data than it permitted in its advertised data limits. */
	FLOW_CONTROL_ERROR(0x3),
	/** An endpoint received a frame for a stream identifier that exceeded its advertised stream
	 * limit for the corresponding stream type. */
	STREAM_LIMIT_ERROR(0x4),
	/** An endpoint received a frame for a stream that was not in a state that permitted that
	 * frame. */
	STREAM_STATE_ERROR(0x5),
	/** An endpoint received a <code>STREAM</code> frame containing data that exceeded the previously
	 * established final size. */
	FINAL_SIZE_ERROR(0x6),
	/** An endpoint received a frame that was badly formatted. */
	FRAME_ENCODING_ERROR(0x7),
	/** An endpoint received transport parameters that were badly formatted, included an invalid
	 * value, omitted a mandatory transport parameter, included a forbidden transport parameter, or
	 * were otherwise in error. */
	TRANSPORT_PARAMETER_ERROR(0x8),
	/** The number of connection IDs provided by the peer exceeds the advertised
	 * <code>active_connection_id_limit</code>. */
	CONNECTION_ID_LIMIT_ERROR(0x9),
	/** An endpoint detected an error with protocol compliance that was not covered by more
	 * specific error codes. */
	PROTOCOL_VIOLATION(0xa),
	/** A server received a client Initial that contained an invalid Token field. */
	INVALID_TOKEN(0xb),
	/** The application or application protocol caused the connection to be closed. */
	APPLICATION_ERROR(0xc),
	/** An endpoint has received more data in {@code CRYPTO} frames than it can buffer. */
	CRYPTO_BUFFER_EXCEEDED(0xd),
	/** An endpoint detected errors in performing key updates. */
	KEY_UPDATE_ERROR(0xe),
	/** An endpoint has reached the confidentiality or integrity limit for the AEAD algorithm in
	 * use by the given connection. */
	AEAD_LIMIT_REACHED(0xf),
	/** An endpoint has determined that the network path is incapable of supporting QUIC. An
	 * endpoint is unlikely to receive a {@code CONNECTION_CLOSE} frame carrying this code except
	 * when the path does not support a large enough MTU. */
	NO_VIABLE_PATH(0x10),
	/** Stands for any unrecognised error code (see {@link #fromCode(long)}). */
	UNKNOWN(-1);

	/** Base of the crypto error range: {@code 0x100 + tlsAlert}. */
	public static final long CRYPTO_ERROR_BASE = 0x100;

	/** This error's numeric code. */
	private final long code;

	private TransportError(long code) {
		this.code = code;
	}

	/** This error's numeric code. */
	public long code() {
		return this.code;
	}

	/** The code for a crypto error given a TLS alert code, {@code 0x100 + tlsAlert}.
	 *
	 * @param tlsAlert A TLS alert code {@code 0..0xff}.
	 *
	 * @return The corresponding QUIC crypto error code.
	 *
	 * @throws IllegalArgumentException When the alert code is out of range.
	 */
	public static long cryptoError(int tlsAlert) {
		if (tlsAlert < 0 || tlsAlert > 0xFF)
			throw new IllegalArgumentException("TLS alert out of range: " + tlsAlert);
		return CRYPTO_ERROR_BASE + tlsAlert;
	}

	/** Whether {@code code} is a crypto (TLS alert) error rather than a generic transport error. */
	public static boolean isCryptoError(long code) {
		return code >= CRYPTO_ERROR_BASE && code <= 0x1FF;
	}

	/** The TLS alert of a crypto error code.
	 *
	 * @param code A crypto error code.
	 *
	 * @return The TLS alert, or {@code -1} if {@code code} is not a crypto error.
	 */
	public static int tlsAlertOf(long code) {
		return isCryptoError(code) ? (int) (code - CRYPTO_ERROR_BASE) : -1;
	}

	/** The error identified by a code.
	 *
	 * @param code An error code.
	 *
	 * @return A generic error, {@link #UNKNOWN} for an unrecognised code (crypto codes included).
	 */
	public static TransportError fromCode(long code) {
		for (TransportError error : values())
			if (error.code == code)
				return error;
		return UNKNOWN;
	}

	/** A human readable description of an error code, covering crypto errors.
	 *
	 * @param code An error code.
	 *
	 * @return The corresponding name, {@code CRYPTO_ERROR(alert n)} or {@code UNKNOWN(0x...)}.
	 */
	public static String describe(long code) {
		if (isCryptoError(code))
			return "CRYPTO_ERROR(alert " + tlsAlertOf(code) + ")";
		final TransportError error = fromCode(code);
		return error == UNKNOWN ? String.format("UNKNOWN(0x%x)", code) : error.name();
	}
}
