package net.sydavik.tls;

import java.util.Arrays;

/**
 * The numeric constants of TLS 1.3 handshake encoding: message types, extension types, named
 * groups and signature schemes (RFC 8446 sections 4 and B.3).
 *
 * <p>These are wire numbers IANA assigned, not things this code invented. They are gathered in
 * one place so the handshake logic reads in terms of names rather than magic numbers.</p>
 */
public final class TlsConstants {

    private TlsConstants() {
    }

    // Handshake message types (RFC 8446 section 4).
    public static final int CLIENT_HELLO = 1;
    public static final int SERVER_HELLO = 2;
    public static final int NEW_SESSION_TICKET = 4;
    public static final int END_OF_EARLY_DATA = 5;
    public static final int ENCRYPTED_EXTENSIONS = 8;
    public static final int CERTIFICATE = 11;
    public static final int CERTIFICATE_REQUEST = 13;
    public static final int CERTIFICATE_VERIFY = 15;
    public static final int FINISHED = 20;
    public static final int KEY_UPDATE = 24;

    // Extension types (RFC 8446 section 4.2).
    public static final int EXT_SERVER_NAME = 0x0000;
    public static final int EXT_SUPPORTED_GROUPS = 0x000a;
    public static final int EXT_SIGNATURE_ALGORITHMS = 0x000d;
    public static final int EXT_ALPN = 0x0010;
    public static final int EXT_PRE_SHARED_KEY = 0x0029;
    public static final int EXT_EARLY_DATA = 0x002a;
    public static final int EXT_SUPPORTED_VERSIONS = 0x002b;
    public static final int EXT_PSK_KEY_EXCHANGE_MODES = 0x002d;
    public static final int EXT_KEY_SHARE = 0x0033;
    public static final int EXT_QUIC_TRANSPORT_PARAMETERS = 0x0039;

    /** {@code {3,3}}: the value TLS 1.3 still places in the record-layer and ClientHello versions. */
    public static final int LEGACY_VERSION_TLS12 = 0x0303;

    /** The real protocol version, carried in {@code supported_versions}. */
    public static final int TLS_1_3 = 0x0304;

    // Named groups (RFC 8446 section 4.2.7).
    public static final int GROUP_SECP256R1 = 0x0017;
    public static final int GROUP_SECP384R1 = 0x0018;
    public static final int GROUP_SECP521R1 = 0x0019;
    public static final int GROUP_X25519 = 0x001d;
    public static final int GROUP_X448 = 0x001e;

    // Signature schemes (RFC 8446 section 4.2.3). PKCS#1 v1.5 is listed, but RFC 8446 forbids
    // it in CertificateVerify and this implementation never accepts it.
    public static final int SIG_RSA_PKCS1_SHA256 = 0x0401;
    public static final int SIG_RSA_PKCS1_SHA384 = 0x0501;
    public static final int SIG_RSA_PKCS1_SHA512 = 0x0601;
    public static final int SIG_ECDSA_SECP256R1_SHA256 = 0x0403;
    public static final int SIG_ECDSA_SECP384R1_SHA384 = 0x0503;
    public static final int SIG_ECDSA_SECP521R1_SHA512 = 0x0603;
    public static final int SIG_RSA_PSS_RSAE_SHA256 = 0x0804;
    public static final int SIG_RSA_PSS_RSAE_SHA384 = 0x0805;
    public static final int SIG_RSA_PSS_RSAE_SHA512 = 0x0806;
    public static final int SIG_ED25519 = 0x0807;
    public static final int SIG_RSA_PSS_PSS_SHA256 = 0x0809;

    // TLS alerts (RFC 8446 section 6). Carried in a CRYPTO_ERROR, not a TLS alert record.
    public static final int ALERT_CLOSE_NOTIFY = 0;
    public static final int ALERT_UNEXPECTED_MESSAGE = 10;
    public static final int ALERT_BAD_RECORD_MAC = 20;
    public static final int ALERT_HANDSHAKE_FAILURE = 40;
    public static final int ALERT_BAD_CERTIFICATE = 42;
    public static final int ALERT_CERTIFICATE_EXPIRED = 45;
    public static final int ALERT_CERTIFICATE_UNKNOWN = 46;
    public static final int ALERT_ILLEGAL_PARAMETER = 47;
    public static final int ALERT_UNKNOWN_CA = 48;
    public static final int ALERT_DECODE_ERROR = 50;
    public static final int ALERT_DECRYPT_ERROR = 51;
    public static final int ALERT_PROTOCOL_VERSION = 70;
    public static final int ALERT_INTERNAL_ERROR = 80;
    public static final int ALERT_MISSING_EXTENSION = 109;
    public static final int ALERT_UNSUPPORTED_EXTENSION = 110;
    public static final int ALERT_UNRECOGNIZED_NAME = 112;
    public static final int ALERT_CERTIFICATE_REQUIRED = 116;
    public static final int ALERT_NO_APPLICATION_PROTOCOL = 120;

    /**
     * The 64-byte constant that prefixes every CertificateVerify signed input, so a signature a
     * peer produces for one purpose cannot be replayed as another (RFC 8446 section 4.4.3).
     */
    public static final byte[] SIGNATURE_PREFIX = new byte[64];

    static {
        Arrays.fill(SIGNATURE_PREFIX, (byte) 0x20);
    }

    /** The context string the server signs in CertificateVerify. */
    public static final String SERVER_CERT_VERIFY_CONTEXT = "TLS 1.3, server CertificateVerify";

    /** The context string the client signs in CertificateVerify (mutual authentication). */
    public static final String CLIENT_CERT_VERIFY_CONTEXT = "TLS 1.3, client CertificateVerify";

    /** The handshake-message name, for diagnostics. */
    public static String handshakeTypeName(final int type) {
        return switch (type) {
            case CLIENT_HELLO -> "ClientHello";
            case SERVER_HELLO -> "ServerHello";
            case NEW_SESSION_TICKET -> "NewSessionTicket";
            case END_OF_EARLY_DATA -> "EndOfEarlyData";
            case ENCRYPTED_EXTENSIONS -> "EncryptedExtensions";
            case CERTIFICATE -> "Certificate";
            case CERTIFICATE_REQUEST -> "CertificateRequest";
            case CERTIFICATE_VERIFY -> "CertificateVerify";
            case FINISHED -> "Finished";
            case KEY_UPDATE -> "KeyUpdate";
            default -> "Unknown(" + type + ")";
        };
    }

    /** The named-group name, for diagnostics. */
    public static String groupName(final int group) {
        return switch (group) {
            case GROUP_X25519 -> "x25519";
            case GROUP_SECP256R1 -> "secp256r1";
            case GROUP_SECP384R1 -> "secp384r1";
            case GROUP_SECP521R1 -> "secp521r1";
            case GROUP_X448 -> "x448";
            default -> String.format("group(0x%04x)", group);
        };
    }
}
