/*
 * Turns PEM text into JDK certificate and private-key objects. One regex finds the labelled
 * blocks, and each Base64 body is MIME-decoded to DER. Certificate DER goes to an X.509
 * CertificateFactory; key DER is tried against several KeyFactory algorithms in turn. Each file
 * reader just reads the text as US-ASCII and passes it to the matching parse method, which can
 * also be called directly on a string.
 */
package net.sydavik.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading the PEM certificates and private keys used to configure TLS credentials.
 *
 * <p>PEM needs no third-party library. A key is read as PKCS#8; the legacy PKCS#1 / SEC1
 * formats and encrypted keys are recognised but refused with an explanation.</p>
 */
public final class Pem {

    /**
     * The back-reference \1 makes the END label match the BEGIN label, and the reluctant .*? under
     * DOTALL stops at the first such END across line breaks, so consecutive blocks match one at a
     * time; group 1 is the label, group 2 the Base64 body.
     */
    private static final Pattern BLOCK = Pattern.compile(
            "-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

    private Pem() {
    }

    /** Reads every CERTIFICATE block in the file, in file order. */
    public static List<X509Certificate> readCertificates(final Path file)
            throws IOException, GeneralSecurityException {
        return parseCertificates(Files.readString(file, StandardCharsets.US_ASCII));
    }

    public static List<X509Certificate> parseCertificates(final String pem) throws GeneralSecurityException {
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        final List<X509Certificate> certificates = new ArrayList<>();
        final Matcher matcher = BLOCK.matcher(pem);
        // Blocks with any other label, such as a key stored in the same file, are skipped, so a
        // combined key-and-chain file yields only its certificates, in file order.
        while (matcher.find()) {
            if (matcher.group(1).equals("CERTIFICATE")) {
                final byte[] der = decode(matcher.group(2));
                // The cast holds because the factory was obtained for X.509.
                certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
            }
        }
        // An empty result is an error rather than an empty list, so a caller never receives a
        // chain with no leaf.
        if (certificates.isEmpty()) {
            throw new GeneralSecurityException("no CERTIFICATE block found");
        }
        return certificates;
    }

    /** Reads a private key: {@code PRIVATE KEY} (PKCS#8). */
    public static PrivateKey readPrivateKey(final Path file) throws IOException, GeneralSecurityException {
        return parsePrivateKey(Files.readString(file, StandardCharsets.US_ASCII));
    }

    public static PrivateKey parsePrivateKey(final String pem) throws GeneralSecurityException {
        final Matcher matcher = BLOCK.matcher(pem);
        // Only the first key-related block decides: it either returns or throws, so later key
        // blocks are never looked at, while unrelated blocks such as certificates are passed over.
        while (matcher.find()) {
            final String label = matcher.group(1);
            if (label.equals("PRIVATE KEY")) {
                return decodePkcs8(decode(matcher.group(2)));
            }
            if (label.equals("RSA PRIVATE KEY") || label.equals("EC PRIVATE KEY")) {
                throw new GeneralSecurityException(label + " is a legacy key format; convert it with: "
                        + "openssl pkcs8 -topk8 -nocrypt -in key.pem -out key-pkcs8.pem");
            }
            if (label.equals("ENCRYPTED PRIVATE KEY")) {
                throw new GeneralSecurityException("the private key is encrypted; decrypt it with: "
                        + "openssl pkcs8 -in key.pem -out key-pkcs8.pem");
            }
        }
        throw new GeneralSecurityException("no PRIVATE KEY block found");
    }

    /** The JDK has no key-type-agnostic PKCS#8 reader, so try the algorithms a server uses. */
    private static PrivateKey decodePkcs8(final byte[] der) throws GeneralSecurityException {
        final PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        GeneralSecurityException last = null;
        // Each KeyFactory rejects a spec for an algorithm it does not handle, so the first one
        // that accepts wins; an RSA key, for example, fails under EC and then decodes under RSA.
        // If all four fail, the last failure is chained as the cause.
        for (final String algorithm : new String[] {"EC", "RSA", "Ed25519", "RSASSA-PSS"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (final GeneralSecurityException e) {
                last = e;
            }
        }
        throw new GeneralSecurityException("unrecognised private key algorithm", last);
    }

    private static byte[] decode(final String base64Body) {
        // The MIME decoder ignores line breaks and other non-alphabet characters inside the body,
        // and trimming drops the newlines around it.
        return Base64.getMimeDecoder().decode(base64Body.trim());
    }
}
