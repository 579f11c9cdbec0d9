/*
 * Turns PEM text into labelled blocks and builds keys and certificates from them. read finds each
 * BEGIN line and its matching END line, then hands the text between them to parseBody, which
 * splits off any leading headers and base64-decodes the rest into a PemObject. Each reader method
 * calls read and scans the blocks in file order, taking the first block whose label it accepts.
 * Encrypted private keys go through Pbe before Keys builds the key, and certificates come from the
 * platform CertificateFactory. write does the reverse, producing one block with its base64 body
 * wrapped at 64 columns.
 */
package com.branevik.utils.pki;

import com.branevik.utils.asn1.Asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** PEM text handling: splitting PEM into labelled objects and reading keys and certificates from it. */
public final class Pem {

    /**
     * Private; only static methods are offered.
     */
    private Pem() {}

    // --- generic PEM ---

    private static final Pattern BEGIN = Pattern.compile("-----BEGIN ([^-\\r\\n]*[^-\\s])\\s*-----");

    /** Parses every PEM object out of {@code text}. */
    public static List<PemObject> read(String text) throws IOException {
        // Text outside BEGIN/END pairs is ignored, so comments or blank lines between blocks do no
        // harm, and text with no BEGIN line gives an empty list.
        List<PemObject> out = new ArrayList<PemObject>();
        Matcher m = BEGIN.matcher(text);
        int from = 0;
        // find(from) resets the matcher and searches from that offset, so each pass starts just
        // after the previous END line.
        while (m.find(from)) {
            String type = m.group(1).trim();
            String endMarker = "-----END " + type + "-----";
            // For "-----BEGIN CERTIFICATE-----" the label is "CERTIFICATE", and the exact
            // "-----END CERTIFICATE-----" is searched first.
            int end = text.indexOf(endMarker, m.end());
            if (end < 0) {
                // tolerate incidental whitespace inside the END line
                Matcher e = Pattern.compile("-----END\\s+" + Pattern.quote(type) + "\\s*-----")
                        .matcher(text);
                // The looser pattern is only tried when the exact marker is missing; if neither
                // matches, the whole read fails instead of returning the blocks parsed so far.
                if (!e.find(m.end())) {
                    throw new IOException("PEM block \"" + type + "\" has no END line");
                }
                end = e.start();
                // Keeps the actual matched END text so that its length, whitespace included, moves
                // from past it.
                endMarker = e.group();
            }
            // The body runs from the end of the BEGIN line to the start of the END line, so it
            // carries the line breaks that parseBody splits on.
            out.add(parseBody(type, text.substring(m.end(), end)));
            from = end + endMarker.length();
        }
        return out;
    }

    /**
     * Headers are "Name: value" lines before the base64; a blank line ends them, and so does the
     * first line that is neither a header nor a folded continuation, which then becomes base64.
     */
    private static PemObject parseBody(String type, String body) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String[] lines = body.split("\\r\\n|\\r|\\n");
        StringBuilder b64 = new StringBuilder();
        String lastHeader = null;
        boolean inHeaders = true;
        for (int x = 0; x < lines.length; x++) {
            String line = lines[x];
            if (inHeaders) {
                // A blank line before any header is skipped, so a body that starts with an empty
                // line is not taken as ending an empty header section.
                if (line.trim().isEmpty()) {
                    if (!headers.isEmpty()) {
                        inHeaders = false;
                    }
                    continue;
                }
                int colon = line.indexOf(':');
                // The name must be letters, digits or dashes, and base64 lines never contain ':',
                // so a body line cannot be mistaken for a header.
                if (colon > 0 && line.substring(0, colon).trim().matches("[A-Za-z0-9-]+")) {
                    lastHeader = line.substring(0, colon).trim();
                    headers.put(lastHeader, line.substring(colon + 1).trim());
                    continue;
                }
                if (lastHeader != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                    // a folded (continued) header value
                    headers.put(lastHeader, headers.get(lastHeader) + line.trim());
                    continue;
                }
                inHeaders = false;
            }
            b64.append(line);
        }
        // All whitespace is stripped, since the basic decoder rejects line breaks; an empty body
        // decodes to an empty array.
        String clean = b64.toString().replaceAll("\\s+", "");
        try {
            return new PemObject(type, headers, Base64.getDecoder().decode(clean));
        } catch (IllegalArgumentException e) {
            throw new IOException("PEM block \"" + type + "\" is not valid base64: " + e.getMessage());
        }
    }

    /** Writes one PEM object of {@code type}, wrapping the base64 body at 64 columns. */
    public static String write(String type, byte[] der) {
        // Uses "\n" as the line separator.
        return write(type, der, "\n");
    }

    /** Writes one PEM object using the given line separator. */
    public static String write(String type, byte[] der, String lineSeparator) {
        String b64 = Base64.getEncoder().encodeToString(der);
        StringBuilder sb = new StringBuilder("-----BEGIN ").append(type).append("-----")
                .append(lineSeparator);
        // For example, 100 bytes encode to 136 characters, giving lines of 64, 64 and 8; empty
        // content puts END straight after BEGIN.
        for (int x = 0; x < b64.length(); x += 64) {
            sb.append(b64, x, Math.min(x + 64, b64.length())).append(lineSeparator);
        }
        sb.append("-----END ").append(type).append("-----").append(lineSeparator);
        return sb.toString();
    }

    // --- keys and certificates ---

    /** Returns the first private key in {@code text} (PKCS#8 or traditional, plain or encrypted). */
    public static PrivateKey readPrivateKey(String text, char[] password)
            throws IOException, GeneralSecurityException {
        // Only the first private-key block counts; certificates or other blocks in between are
        // skipped.
        List<PemObject> all = read(text);
        for (int x = 0; x < all.size(); x++) {
            PemObject o = all.get(x);
            String t = o.getType();
            if (t.equals("PRIVATE KEY")) {
                return Keys.fromPkcs8(o.getContent());
            }
            if (t.equals("ENCRYPTED PRIVATE KEY")) {
                return Keys.fromPkcs8(decryptPkcs8(o, password));
            }
            if (isTraditional(t)) {
                return traditional(o, password).getPrivate();
            }
        }
        // Reached when no block has one of the accepted private-key labels.
        throw new PkiException("No private key found in the PEM text");
    }

    /** Returns a key pair from the first private key in {@code text}. */
    public static KeyPair readKeyPair(String text, char[] password)
            throws IOException, GeneralSecurityException {
        List<PemObject> all = read(text);
        for (int x = 0; x < all.size(); x++) {
            PemObject o = all.get(x);
            String t = o.getType();
            // Stays null for labels that are not private keys, so such blocks are skipped and the
            // loop moves on.
            byte[] pkcs8 = null;
            if (t.equals("PRIVATE KEY")) {
                pkcs8 = o.getContent();
            } else if (t.equals("ENCRYPTED PRIVATE KEY")) {
                pkcs8 = decryptPkcs8(o, password);
            } else if (isTraditional(t)) {
                return traditional(o, password);
            }
            if (pkcs8 != null) {
                PrivateKey priv = Keys.fromPkcs8(pkcs8);
                // The public key is taken from the first of the three attempts that does not
                // return null, in the order shown.
                PublicKey pub = Keys.publicFromPkcs8(pkcs8);
                if (pub == null) {
                    pub = Keys.ecPublicFromPkcs8(pkcs8);
                }
                if (pub == null) {
                    pub = Keys.publicKeyOf(priv);
                }
                return new KeyPair(pub, priv);
            }
        }
        throw new PkiException("No private key found in the PEM text");
    }

    /** Returns the first public key in {@code text}; a certificate contributes its subject key. */
    public static PublicKey readPublicKey(String text) throws IOException, GeneralSecurityException {
        // Private-key blocks are skipped, not used to derive a public key, so a file holding only
        // a private key ends in PkiException.
        List<PemObject> all = read(text);
        for (int x = 0; x < all.size(); x++) {
            PemObject o = all.get(x);
            if (o.getType().equals("PUBLIC KEY")) {
                return Keys.fromSpki(o.getContent());
            }
            if (o.getType().equals("RSA PUBLIC KEY")) {
                return Keys.fromPkcs1Public(o.getContent());
            }
            if (isCertificate(o.getType())) {
                return certificate(o).getPublicKey();
            }
        }
        throw new PkiException("No public key found in the PEM text");
    }

    /** Returns every certificate in {@code text}, in file order. */
    public static List<X509Certificate> readCertificates(String text)
            throws IOException, GeneralSecurityException {
        // Unlike the other readers, this returns an empty list rather than throwing when no
        // certificate is present.
        List<X509Certificate> out = new ArrayList<X509Certificate>();
        List<PemObject> all = read(text);
        for (int x = 0; x < all.size(); x++) {
            if (isCertificate(all.get(x).getType())) {
                out.add(certificate(all.get(x)));
            }
        }
        return out;
    }

    private static boolean isCertificate(String type) {
        return type.equals("CERTIFICATE") || type.equals("X509 CERTIFICATE")
                || type.equals("TRUSTED CERTIFICATE");
    }

    private static X509Certificate certificate(PemObject o)
            throws IOException, GeneralSecurityException {
        byte[] der = o.getContent();
        // tolerate trailing bytes after the certificate
        Asn1 cert = Asn1.parse(der, 0, der.length);
        if (cert.end() != der.length) {
            der = Arrays.copyOf(der, cert.end());
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    private static boolean isTraditional(String type) {
        return type.equals("RSA PRIVATE KEY") || type.equals("EC PRIVATE KEY")
                || type.equals("DSA PRIVATE KEY");
    }

    private static KeyPair traditional(PemObject o, char[] password)
            throws IOException, GeneralSecurityException {
        byte[] der = o.getContent();
        // The Proc-Type header marks the block as encrypted, and the DEK-Info header is passed on
        // for decryption.
        if (o.isEncrypted()) {
            try {
                // A null password becomes an empty array, so decryption is still attempted and its
                // failure can be reworded by noPassword.
                der = Pbe.decryptOpenSsl(o.getHeader("DEK-Info"), der,
                        password == null ? new char[0] : password);
            } catch (PkiException e) {
                throw noPassword(password, e);
            }
        }
        if (o.getType().equals("RSA PRIVATE KEY")) {
            return Keys.fromPkcs1(der);
        }
        if (o.getType().equals("EC PRIVATE KEY")) {
            return Keys.fromSec1(der, null);
        }
        // isTraditional admits only three labels, so anything reaching this line is "DSA PRIVATE
        // KEY".
        return Keys.fromOpenSslDsa(der);
    }

    private static byte[] decryptPkcs8(PemObject o, char[] password)
            throws IOException, GeneralSecurityException {
        try {
            return Pbe.decryptPkcs8(o.getContent(), password == null ? new char[0] : password);
        } catch (PkiException e) {
            throw noPassword(password, e);
        }
    }

    private static PkiException noPassword(char[] password, PkiException e) {
        // Rewords the error only when no password was given and the decryption failure message
        // starts with "Wrong password"; any other failure is returned unchanged.
        if ((password == null || password.length == 0) && e.getMessage().startsWith("Wrong password")) {
            return new PkiException("The private key is encrypted and needs a password", e);
        }
        return e;
    }
}
