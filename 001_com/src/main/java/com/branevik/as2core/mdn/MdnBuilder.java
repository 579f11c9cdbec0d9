package com.branevik.as2core.mdn;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.as2.Disposition;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.cms.signed.SignedDataBuilder;
import com.branevik.as2core.mime.ContentType;
import com.branevik.as2core.mime.MimeHeaders;
import com.branevik.as2core.mime.MultipartWriter;
import com.branevik.as2core.mime.TransferEncoding;
import com.branevik.as2core.msg.SmimeTypes;
import com.branevik.as2core.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Builds the MDN message a receiving server sends back.
 *
 * <p>Hand it a {@link MdnSpec}, get the complete body and the
 * {@code Content-Type} to send with it.
 *
 * <p>The report always has two MIME parts:
 *
 * <pre>
 * Content-Type: multipart/report; ...
 * part 1: text/plain ........ the human-readable description
 * part 2: message/disposition-notification .. the machine-readable report
 * </pre>
 *
 * <p>When the spec carries {@link SignOptions}, the whole report part
 * (its headers plus its bytes) is wrapped in a {@code multipart/signed}
 * together with a detached, base64-encoded CMS signature over it.
 */
public final class MdnBuilder {

    /** The human-readable part's media type; the text is ASCII by construction. */
    private static final String TEXT_PLAIN_ASCII = "text/plain; charset=us-ascii";

    /** The transfer encoding of both report parts. */
    private static final String SEVEN_BIT = "7bit";

    /** Candidates tried before giving up on boundary collisions. */
    private static final int BOUNDARY_ATTEMPTS = 16;

    private MdnBuilder() {
    }

    /**
     * Build the complete MDN: body bytes plus the {@code Content-Type}
     * header value to send with them.
     *
     * @throws IllegalArgumentException if {@code spec} is {@code null}
     * @throws As2Exception             with {@link Failure#MALFORMED} when a
     *                                  field value carries a byte no MDN
     *                                  field can hold
     * @throws As2Exception             with
     *                                  {@link Failure#UNEXPECTED_PROCESSING_ERROR}
     *                                  when no boundary is found or the
     *                                  signature cannot be made
     */
    public static MdnMessage build(MdnSpec spec) throws As2Exception {
        if (spec == null) {
            throw new IllegalArgumentException("spec is null");
        }

        // Every field is validated before the report is assembled or signed.
        byte[] report = dispositionFields(spec);
        byte[] humanText = (spec.humanText() == null ? defaultText(spec) : MdnText.sanitizeText(spec.humanText()))
                .getBytes(StandardCharsets.US_ASCII);
        String boundary = boundary(null, humanText, report);
        ContentType type = SmimeTypes.report(boundary);

        MimeHeaders textHeaders = new MimeHeaders()
                .add("Content-Type", TEXT_PLAIN_ASCII)
                .add("Content-Transfer-Encoding", SEVEN_BIT);
        MimeHeaders reportHeaders = new MimeHeaders()
                .add("Content-Type", "message/disposition-notification")
                .add("Content-Transfer-Encoding", SEVEN_BIT);

        byte[] body = multipart(boundary, textHeaders, humanText, reportHeaders, report);

        SignOptions sign = spec.signOptions();
        if (sign == null) {
            return new MdnMessage(type, body);
        }

        // The signed block is the report part exactly as it is written into
        // the multipart/signed body: its own headers followed by the report bytes.
        MimeHeaders signedPartHeaders = new MimeHeaders()
                .add("Content-Type", type.toString());
        byte[] signedBlock = Bytes.concat(signedPartHeaders.toBytes(), body);
        byte[] signatureDer = sign(spec, sign, signedBlock);
        byte[] signatureB64 = base64(signatureDer);

        String signedBoundary = boundary(boundary, signedBlock, signatureB64);
        ContentType signedType = SmimeTypes.signed(signedBoundary, sign.digest(), spec.style());
        MimeHeaders signatureHeaders = new MimeHeaders()
                .add("Content-Type", SmimeTypes.signature().toString())
                .add("Content-Transfer-Encoding", "base64")
                .add("Content-Disposition", "attachment; filename=smime.p7s");

        byte[] signedBody = multipart(signedBoundary, signedPartHeaders, body, signatureHeaders, signatureB64);
        return new MdnMessage(signedType, signedBody);
    }

    /**
     * True when {@code value} is a legal {@code message/disposition-notification}
     * field value: ASCII, no control byte, no line break.
     *
     * <p>Lets callers pre-validate candidate values before relying on
     * {@link #build} to throw.
     *
     * @param value the candidate field value
     * @return true if the value may be carried in an MDN field
     */
    public static boolean canCarry(String value) {
        return MdnText.isFieldValue(value);
    }

    // ----- the report part -------------------------------------------------

    /**
     * Collect the report's field block.
     */
    private static byte[] dispositionFields(MdnSpec spec) throws As2Exception {
        StringBuilder out = new StringBuilder(256);
        if (present(spec.reportingUa())) {
            field(out, "Reporting-UA", spec.reportingUa());
        }
        // Recipients are given the rfc822 address type; non-ASCII or
        // line-breaking addresses are rejected by checked().
        if (present(spec.originalRecipient())) {
            field(out, "Original-Recipient",
                    "rfc822; " + checked("Original-Recipient", spec.originalRecipient()));
        }
        field(out, "Final-Recipient",
                "rfc822; " + checked("Final-Recipient", spec.finalRecipient()));
        if (present(spec.originalMessageId())) {
            field(out, "Original-Message-ID", spec.originalMessageId());
        }
        field(out, "Disposition", spec.disposition().format());
        if (spec.receivedMic() != null) {
            // An explicit MIC token wins; otherwise the spec's style decides the form.
            String micField = spec.micToken() != null
                    ? spec.receivedMic().formatWithToken(spec.micToken())
                    : spec.receivedMic().format(spec.style());
            field(out, "Received-Content-MIC", micField);
        }
        // Extension fields go last, in the spec's order.
        for (Map.Entry<String, String> f : spec.extensionFields().entrySet()) {
            field(out, f.getKey(), f.getValue());
        }
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static boolean present(String value) {
        return value != null && !value.isBlank();
    }

    private static void field(StringBuilder out, String name, String value) throws As2Exception {
        out.append(name).append(": ").append(checked(name, value)).append("\r\n");
    }

    /**
     * A CRLF inside a field value would let the text after it be read as a
     * separate header field, so such values are refused here.
     *
     * @throws As2Exception with {@link Failure#MALFORMED} when the value is
     *                      not legal in a disposition-notification, naming
     *                      the offending field
     */
    private static String checked(String field, String value) throws As2Exception {
        if (!MdnText.isFieldValue(value)) {
            throw new As2Exception(Failure.MALFORMED,
                    "the MDN field " + field + " holds a line break, a control character or non-ASCII");
        }
        return value;
    }

    // ----- the human-readable part -----------------------------------------

    /**
     * The {@code text/plain} fallback describing the message and the outcome.
     *
     * <p>It must not claim more than the {@code Disposition} does.
     */
    private static String defaultText(MdnSpec spec) {
        Disposition d = spec.disposition();
        StringBuilder sb = new StringBuilder(256);
        sb.append("This is a Message Disposition Notification (receipt) for the AS2 message");
        if (present(spec.originalMessageId())) {
            sb.append(' ').append(spec.originalMessageId());
        }
        sb.append(" sent to ").append(spec.finalRecipient()).append(".\n\n");
        if (d.isSuccess()) {
            sb.append("The message was received and processed successfully.");
            if (d.isWarning() && d.modifierText() != null) {
                sb.append(" Warning: ").append(d.modifierText()).append('.');
            }
            sb.append("\nThis receipt does not guarantee that the content has been read or understood.\n");
        } else if (d.isError()) {
            sb.append("The message could not be processed");
            if (d.modifierText() != null) {
                sb.append(": ").append(d.modifierText());
            }
            sb.append(".\n");
        } else {
            // Deliberately neutral: only the disposition type is reported.
            sb.append("The message was ").append(d.type().token()).append(".\n");
        }
        sb.append("\nDisposition: ").append(d.format()).append('\n');
        return MdnText.sanitizeText(sb.toString());
    }

    // ----- MIME assembly ---------------------------------------------------

    private static byte[] multipart(String boundary, MimeHeaders first, byte[] firstBody,
                                    MimeHeaders second, byte[] secondBody) throws As2Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(firstBody.length + secondBody.length + 512);
        try {
            MultipartWriter writer = new MultipartWriter(out, boundary);
            writePart(writer, first, firstBody);
            writePart(writer, second, secondBody);
            writer.finish();
        } catch (IOException e) {
            throw As2Exception.wrap(e, Failure.UNEXPECTED_PROCESSING_ERROR, "cannot write the MDN");
        }
        return out.toByteArray();
    }

    private static void writePart(MultipartWriter writer, MimeHeaders headers, byte[] body) throws IOException {
        try (OutputStream part = writer.startPart(headers)) {
            part.write(body);
        }
    }

    /**
     * Find a boundary that differs from {@code avoid} and occurs in none of
     * the bodies it will delimit, or fail.
     */
    private static String boundary(String avoid, byte[]... contents) throws As2Exception {
        for (int i = 0; i < BOUNDARY_ATTEMPTS; i++) {
            String candidate = MultipartWriter.newBoundary();
            if (candidate.equals(avoid)) {
                continue;
            }
            // The delimiter is built from the ASCII boundary, so a
            // byte-wise search is exact.
            byte[] needle = candidate.getBytes(StandardCharsets.US_ASCII);
            boolean collides = false;
            for (byte[] content : contents) {
                collides |= indexOf(content, needle) >= 0;
            }
            if (!collides) {
                return candidate;
            }
        }
        throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                "no usable MIME boundary found");
    }

    private static int indexOf(byte[] haystack, byte[] needle) {
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            int j = 0;
            while (j < needle.length && haystack[i + j] == needle[j]) {
                j++;
            }
            if (j == needle.length) {
                return i;
            }
        }
        return -1;
    }

    // ----- the signature ---------------------------------------------------

    private static byte[] base64(byte[] der) throws As2Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(der.length * 4 / 3 + der.length / 38 + 8);
        try (OutputStream enc = TransferEncoding.base64Encoder(out)) {
            enc.write(der);
        } catch (IOException e) {
            throw As2Exception.wrap(e, Failure.UNEXPECTED_PROCESSING_ERROR, "cannot encode the MDN signature");
        }
        return out.toByteArray();
    }

    /**
     * The detached CMS signature over the signed block.
     *
     * <p>Any {@link RuntimeException} from the signing stack is surfaced as a
     * typed {@link As2Exception}.
     */
    private static byte[] sign(MdnSpec spec, SignOptions sign, byte[] signedBlock) throws As2Exception {
        MessageDigest digest = sign.digest().newDigest();
        byte[] messageDigest = digest.digest(signedBlock);
        try {
            return SignedDataBuilder.detached(spec.signKey(), spec.signCert(), messageDigest, sign);
        } catch (IllegalArgumentException e) {
            // A rejected signing setup is a processing error, not malformed input.
            throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                    "the MDN signing configuration is invalid: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw As2Exception.wrap(e, Failure.UNEXPECTED_PROCESSING_ERROR, "MDN signing failed");
        }
    }
}
