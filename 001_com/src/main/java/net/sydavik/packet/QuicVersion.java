package net.sydavik.packet;

/**
 * QUIC protocol versions and the reserved value patterns around them (RFC 9000 §15).
 * <p>
 * This implementation supports version 1 only; version 2 is recognised only for descriptions.
 */
public final class QuicVersion {

    private QuicVersion() {
    }


    /** The value a Version Negotiation packet carries in its version field (RFC 9000 §17.2.1). */
    public static final long VERSION_NEGOTIATION = 0x00000000L;

    public static final long V1 = 0x00000001L;
    public static final long V2 = 0x6b3343cfL;

    /** Versions this implementation will negotiate. */
    private static final long[] SUPPORTED = {V1};


    /**
     * Whether {@code version} is reserved for version negotiation (RFC 9000 §15): every version of the form {@code 0x?a?a?a?a} exists
     * purely so that endpoints exercise the negotiation machinery, and must be treated as unsupported.
     */
    public static boolean isGrease(long version) {
        return (version & 0x0f0f0f0fL) == 0x0a0a0a0aL;
    }


    public static boolean isSupported(long version) {
        return version == V1;
    }


    /** The supported versions, in preference order, as advertised in a Version Negotiation packet. */
    public static long[] supported() {
        return SUPPORTED.clone();
    }


    /** A short human-readable description, for logs. */
    public static String describe(long version) {
        if (version == VERSION_NEGOTIATION) {
            return "version-negotiation";
        }

        if (version == V1) {
            return "v1";
        }

        if (version == V2) {
            return "v2";
        }

        if (isGrease(version)) {
            return String.format("grease(0x%08x)", version);
        }

        return String.format("0x%08x", version);
    }

}
