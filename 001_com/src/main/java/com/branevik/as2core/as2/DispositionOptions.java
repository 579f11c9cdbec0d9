/*
 * Models the Disposition-Notification-Options header, which names a signing protocol and the
 * preferred hash-algorithm tokens for a signed receipt. parse splits the header on ';' outside
 * quotes and reads the first usable occurrence of each of the two parameters through parameter.
 * The result goes to the compact constructor, which trims, validates and defaults the values; the
 * signed factories build the same record from DigestAlg values. tokenFor and supportedMicalgs map
 * the stored tokens back to algorithms through HeaderText.micalg, and format writes the request
 * out again. The micalg list is copied into an unmodifiable list.
 */
package com.branevik.as2core.as2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.crypto.DigestAlg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The {@code Disposition-Notification-Options} header of an AS2 message. It asks for a signed
 * MDN ({@code signed-receipt-protocol}, {@code pkcs7-signature}) and names the hash algorithms
 * the MDN may be signed with ({@code signed-receipt-micalg}).
 *
 * <p>The header is a list of {@code ';'}-separated parameters, each a name, an optional
 * {@link Importance} and a comma-separated value list:
 *
 * <pre>Disposition-Notification-Options: signed-receipt-protocol=optional, pkcs7-signature;
 *  signed-receipt-micalg=optional, sha512, sha-384, sha256, sha1, md5</pre>
 *
 * <p>When the protocol parameter lists several values, {@code pkcs7-signature} is picked if
 * present, otherwise the first. All micalg values are kept in order.
 *
 * <p>A parameter marked {@code required} with no usable value makes the whole field malformed;
 * an optional one with no usable value is dropped.
 *
 * @param protocolImportance requested importance of the protocol; null when no protocol was given
 * @param protocol           the protocol the receipt is requested in ({@code pkcs7-signature}),
 *                           or null when the header offered none
 * @param micalgImportance   requested importance of the micalgs; null when no algorithm was given
 * @param micalgs            hash-algorithm tokens in the requester's order of preference, never null
 * @see DigestAlg#micalg(DigestAlg.MicalgStyle)
 */
public record DispositionOptions(DispositionOptions.Importance protocolImportance,
                                 String protocol,
                                 DispositionOptions.Importance micalgImportance,
                                 List<String> micalgs) {

    /** The importance of {@code signed-receipt-protocol} and {@code signed-receipt-micalg}. */
    public enum Importance {
        REQUIRED,
        OPTIONAL;

        /**
         * The wire token; parameter compares it case-insensitively with the first value of a
         * parameter.
         */
        String token() { return this == REQUIRED ? "required" : "optional"; }
    }

    /** Parameter name that requests a signed MDN. */
    public static final String SIGNED_RECEIPT_PROTOCOL = "signed-receipt-protocol";

    /** Parameter name that lists the MIC hash algorithms for the MDN. */
    public static final String SIGNED_RECEIPT_MICALG = "signed-receipt-micalg";

    /** The signature protocol of a detached PKCS#7/CMS signature. */
    public static final String PKCS7_SIGNATURE = "pkcs7-signature";

    /**
     * Normalizes and checks each parameter independently. An importance without a protocol, or
     * without at least one micalg, is dropped. Algorithm tokens are trimmed and checked.
     */
    public DispositionOptions {
        // A null protocol clears its importance, so an importance is never stored without the
        // value it applies to. A protocol given without an importance defaults to optional.
        if (protocol != null) {
            protocol = HeaderText.trimWsp(protocol);
            requireToken(protocol, "protocol");
            if (protocolImportance == null) protocolImportance = Importance.OPTIONAL;
        } else {
            protocolImportance = null;
        }
        // A null or empty list becomes List.of() and its importance is cleared; format relies on
        // this to leave the parameter out.
        if (micalgs == null || micalgs.isEmpty()) {
            micalgs = List.of();
            micalgImportance = null;
        } else {
            // The list is copied so later changes to the caller's list do not reach the record.
            // Each token is trimmed before the check, so " sha256 " is stored as "sha256".
            List<String> copy = new ArrayList<>(micalgs.size());
            for (String m : micalgs) {
                if (m == null) throw new IllegalArgumentException("micalg token is null");
                m = HeaderText.trimWsp(m);
                requireToken(m, "micalg");
                copy.add(m);
            }
            micalgs = Collections.unmodifiableList(copy);
            if (micalgImportance == null) micalgImportance = Importance.OPTIONAL;
        }
    }

    /**
     * Parsed values have already passed isValueToken in parameter, so on the parse path this never
     * throws; only direct construction can trigger it.
     */
    private static void requireToken(String token, String what) {
        if (!HeaderText.isValueToken(token)) {
            throw new IllegalArgumentException(what + " token is empty or holds a CTL, non-ASCII, "
                    + "DQUOTE, ',', ';' or '='");
        }
    }

    /**
     * Parses the field by parameters. Unknown parameters, and repeats of a parameter already
     * read, are skipped.
     *
     * @return the parsed request, or null when the header is absent or blank
     * @throws As2Exception the field holds a control character, an unterminated quoted string,
     *                      or a required parameter without a usable value
     */
    public static DispositionOptions parse(String headerValue) throws As2Exception {
        // An absent or blank header gives null. A header holding only unknown parameters still
        // gives a non-null instance with no protocol and no micalgs.
        if (headerValue == null || headerValue.isBlank()) return null;
        HeaderText.rejectCtl(headerValue, "Disposition-Notification-Options");
        Importance protocolImportance = null;
        String protocol = null;
        Importance micalgImportance = null;
        List<String> micalgs = null;
        // The split honors quotes, so a ';' inside a quoted value does not end the parameter.
        for (String param : HeaderText.split(headerValue, ';', "Disposition-Notification-Options")) {
            param = param.trim();
            if (param.isEmpty()) continue;
            int eq = param.indexOf('=');
            // The name may be quoted and is compared in ASCII lowercase, so
            // "Signed-Receipt-Protocol" matches.
            String name = HeaderText.lowerAscii(HeaderText.unquote(
                    eq < 0 ? param : param.substring(0, eq)));
            // The null checks make the first usable occurrence win, and later repeats are skipped.
            // A repeat that follows a dropped optional occurrence is still read, because the field
            // is still null.
            boolean protocolParameter = name.equals(SIGNED_RECEIPT_PROTOCOL) && protocol == null;
            boolean micalgParameter = name.equals(SIGNED_RECEIPT_MICALG) && micalgs == null;
            if (!protocolParameter && !micalgParameter) {
                continue;
            }
            // A parameter without '=' has no values and is therefore dropped; it cannot be
            // required, because the importance comes from the values.
            Parameter v = parameter(name, eq < 0 ? null : param.substring(eq + 1));
            if (v == null) continue;
            if (protocolParameter) {
                protocolImportance = v.importance();
                // Defaults to the first value, then switches to pkcs7-signature if it appears
                // anywhere, keeping its spelling. "optional, foo, PKCS7-Signature" stores
                // "PKCS7-Signature". The list is never empty here, because parameter returns only
                // non-empty lists.
                protocol = v.values().get(0);
                for (String value : v.values()) {
                    if (value.equalsIgnoreCase(PKCS7_SIGNATURE)) {
                        protocol = value;
                        break;
                    }
                }
            } else {
                micalgImportance = v.importance();
                // The list keeps the requester's order and spelling; the constructor copies it.
                micalgs = v.values();
            }
        }
        // Nulls here mean the parameter was absent or dropped. The constructor then supplies the
        // default importances.
        return new DispositionOptions(protocolImportance, protocol, micalgImportance, micalgs);
    }

    /**
     * Holds a usable parameter: values is non-empty and every entry has passed isValueToken.
     */
    private record Parameter(Importance importance, List<String> values) {}

    /**
     * Returns the importance and value list of a parameter, or null when it has no values or
     * one of them is not a valid token. An absent importance means {@code optional}.
     *
     * @throws As2Exception a {@code required} parameter has no usable value
     */
    private static Parameter parameter(String name, String value) throws As2Exception {
        // Empty items, such as those from "optional,,sha256", are skipped before the importance is
        // examined.
        List<String> values = new ArrayList<>();
        if (value != null) {
            // Comma-separated tokens or quoted strings.
            for (String v : HeaderText.split(value, ',', name)) {
                v = HeaderText.unquote(v);
                if (!v.isEmpty()) values.add(v);
            }
        }
        Importance importance = null;
        if (!values.isEmpty()) {
            // Only the first value can be an importance. "sha1, required" gives the values [sha1,
            // required] with importance optional.
            String head = values.get(0);
            if (head.equalsIgnoreCase(Importance.REQUIRED.token())) {
                importance = Importance.REQUIRED;
                values.remove(0);
            } else if (head.equalsIgnoreCase(Importance.OPTIONAL.token())) {
                importance = Importance.OPTIONAL;
                values.remove(0);
            }
        }
        // One bad value makes the whole parameter unusable. "signed-receipt-micalg=required,
        // sha256, a=b" is refused because "a=b" holds '='.
        boolean usable = !values.isEmpty();
        for (int i = 0; usable && i < values.size(); i++) {
            usable = HeaderText.isValueToken(values.get(i));
        }
        if (usable) return new Parameter(importance == null ? Importance.OPTIONAL : importance, values);
        // A required parameter with no usable value refuses the field; an optional or bare one
        // is dropped.
        if (importance == Importance.REQUIRED) {
            throw new As2Exception(Failure.MALFORMED,
                    name + " is required but has no usable value");
        }
        return null;
    }

    /**
     * The token as offered for {@code algorithm}, or null when that algorithm was not offered
     * or is null.
     */
    public String tokenFor(DigestAlg algorithm) {
        // When several offered tokens map to the same algorithm, the earliest one's spelling is
        // returned.
        if (algorithm == null) return null;
        for (String t : micalgs) {
            if (HeaderText.micalg(t) == algorithm) return t;
        }
        return null;
    }

    /** True when the protocol is {@code pkcs7-signature}. */
    public boolean signedReceiptRequested() {
        // The comparison is case-insensitive, so a protocol stored with its offered mixed case
        // still counts.
        return protocol != null && protocol.equalsIgnoreCase(PKCS7_SIGNATURE);
    }

    /** Returns the offered digests that are recognized, without duplicates, in the offered order. */
    public List<DigestAlg> supportedMicalgs() {
        // Tokens that HeaderText.micalg does not recognize are skipped. The EnumSet keeps only the
        // first position of a repeated algorithm.
        Set<DigestAlg> seen = EnumSet.noneOf(DigestAlg.class);
        List<DigestAlg> supported = new ArrayList<>(micalgs.size());
        for (String m : micalgs) {
            DigestAlg algorithm = HeaderText.micalg(m);
            if (algorithm != null && seen.add(algorithm)) supported.add(algorithm);
        }
        return Collections.unmodifiableList(supported);
    }

    /** Formats the present parameters, separated by {@code "; "}. */
    public String format() {
        StringBuilder h = new StringBuilder();
        // protocolImportance is never null here because the constructor defaults it. An importance
        // is always written, even when the parsed header had none, for example
        // "signed-receipt-protocol=optional, pkcs7-signature".
        if (protocol != null) {
            h.append(SIGNED_RECEIPT_PROTOCOL).append('=').append(protocolImportance.token())
                    .append(", ").append(protocol);
        }
        if (!micalgs.isEmpty()) {
            // The separator is written only after a protocol part, so a micalg-only request does
            // not begin with "; ". An instance with neither parameter formats as the empty string.
            if (!h.isEmpty()) h.append("; ");
            h.append(SIGNED_RECEIPT_MICALG).append('=').append(micalgImportance.token());
            for (String m : micalgs) h.append(", ").append(m);
        }
        return h.toString();
    }

    /**
     * A signed-receipt request with one importance for both the protocol and the micalgs.
     *
     * @throws IllegalArgumentException when the importance is null or the list holds null
     */
    public static DispositionOptions signed(Importance importance, List<DigestAlg> alternativeMicalgs,
                                            DigestAlg.MicalgStyle style) {
        // Checked here so the message names this single argument rather than the protocol
        // importance.
        if (importance == null) throw new IllegalArgumentException("importance is null");
        return signed(importance, importance, alternativeMicalgs, style);
    }

    /**
     * A signed-receipt request for {@code pkcs7-signature} with the given algorithms, without
     * duplicates, written in {@code style} (AS2 when null). With no algorithms no micalg
     * parameter is included.
     *
     * @throws IllegalArgumentException when an importance is null or the list holds null
     */
    public static DispositionOptions signed(Importance protocolImportance, Importance micalgImportance,
                                            List<DigestAlg> alternativeMicalgs, DigestAlg.MicalgStyle style) {
        if (protocolImportance == null) {
            throw new IllegalArgumentException("protocol importance is null");
        }
        if (micalgImportance == null) {
            throw new IllegalArgumentException("micalg importance is null");
        }
        // A null style means the AS2 spelling of the tokens.
        if (style == null) style = DigestAlg.MicalgStyle.AS2;
        List<String> tokens = new ArrayList<>();
        if (alternativeMicalgs != null) {
            Set<DigestAlg> seen = EnumSet.noneOf(DigestAlg.class);
            for (DigestAlg alternative : alternativeMicalgs) {
                if (alternative == null) {
                    throw new IllegalArgumentException("algorithm list holds null");
                }
                // Duplicates are removed by algorithm before formatting, so an algorithm listed
                // twice gives one token, at its first position.
                if (seen.add(alternative)) {
                    tokens.add(alternative.micalg(style));
                }
            }
        }
        // The micalg importance is passed as null when no tokens remain; the constructor would
        // clear it for an empty list anyway. Each token still goes through requireToken there.
        return new DispositionOptions(protocolImportance, PKCS7_SIGNATURE,
                tokens.isEmpty() ? null : micalgImportance, tokens);
    }
}
