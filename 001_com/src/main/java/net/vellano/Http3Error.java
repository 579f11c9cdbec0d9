/*
 * Maps HTTP/3 and QPACK error codes to names and wraps one code in a checked exception. The codes
 * are plain long constants. name turns a known code into its label or a hex fallback, and
 * Http3Exception builds its message from that label, so the code and its name travel together with
 * the detail text.
 */
package net.vellano;

/** HTTP/3 and QPACK error codes, their names, and the exception that carries one. */
public final class Http3Error {

    private Http3Error() {}

    /**
     * Codes 0x0100 to 0x0110 run without gaps, and name needs a new case for any constant added
     * here.
     */
    public static final long NO_ERROR               = 0x0100;
    public static final long GENERAL_PROTOCOL_ERROR = 0x0101;
    public static final long INTERNAL_ERROR         = 0x0102;
    public static final long STREAM_CREATION_ERROR  = 0x0103;
    public static final long CLOSED_CRITICAL_STREAM = 0x0104;
    public static final long FRAME_UNEXPECTED       = 0x0105;
    public static final long FRAME_ERROR            = 0x0106;
    public static final long EXCESSIVE_LOAD         = 0x0107;
    public static final long ID_ERROR               = 0x0108;
    public static final long SETTINGS_ERROR         = 0x0109;
    public static final long MISSING_SETTINGS       = 0x010a;
    public static final long REQUEST_REJECTED       = 0x010b;
    public static final long REQUEST_CANCELLED      = 0x010c;
    public static final long REQUEST_INCOMPLETE     = 0x010d;
    public static final long MESSAGE_ERROR          = 0x010e;
    public static final long CONNECT_ERROR          = 0x010f;
    public static final long VERSION_FALLBACK       = 0x0110;

    // QPACK's codes.
    public static final long QPACK_DECOMPRESSION_FAILED = 0x0200;
    public static final long QPACK_ENCODER_STREAM_ERROR = 0x0201;
    public static final long QPACK_DECODER_STREAM_ERROR = 0x0202;

    /**
     * Switches on the code narrowed to int. Any code with no case, such as 0x0111, comes back as
     * lowercase hex text like "0x111".
     */
    public static String name(long code) {
        return switch ((int) code) {
            case 0x0100 -> "H3_NO_ERROR";
            case 0x0101 -> "H3_GENERAL_PROTOCOL_ERROR";
            case 0x0102 -> "H3_INTERNAL_ERROR";
            case 0x0103 -> "H3_STREAM_CREATION_ERROR";
            case 0x0104 -> "H3_CLOSED_CRITICAL_STREAM";
            case 0x0105 -> "H3_FRAME_UNEXPECTED";
            case 0x0106 -> "H3_FRAME_ERROR";
            case 0x0107 -> "H3_EXCESSIVE_LOAD";
            case 0x0108 -> "H3_ID_ERROR";
            case 0x0109 -> "H3_SETTINGS_ERROR";
            case 0x010a -> "H3_MISSING_SETTINGS";
            case 0x010b -> "H3_REQUEST_REJECTED";
            case 0x010c -> "H3_REQUEST_CANCELLED";
            case 0x010d -> "H3_REQUEST_INCOMPLETE";
            case 0x010e -> "H3_MESSAGE_ERROR";
            case 0x010f -> "H3_CONNECT_ERROR";
            case 0x0110 -> "H3_VERSION_FALLBACK";
            case 0x0200 -> "QPACK_DECOMPRESSION_FAILED";
            case 0x0201 -> "QPACK_ENCODER_STREAM_ERROR";
            case 0x0202 -> "QPACK_DECODER_STREAM_ERROR";
            default     -> String.format("0x%x", code);
        };
    }

    /**
     * Keeps the numeric code apart from the message, so callers can act on errorCode() without
     * parsing text.
     */
    public static final class Http3Exception extends Exception {
        private static final long serialVersionUID = 1L;

        private final long errorCode;

        public Http3Exception(long errorCode, String detail) {
            // For example, code 0x0106 with detail "bad length" gives the message "H3_FRAME_ERROR:
            // bad length".
            super(Http3Error.name(errorCode) + ": " + detail);
            this.errorCode = errorCode;
        }

        public long errorCode() { return errorCode; }
    }
}
