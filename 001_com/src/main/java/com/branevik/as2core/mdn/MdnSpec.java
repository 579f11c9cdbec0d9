package com.branevik.as2core.mdn;

import com.branevik.as2core.as2.Disposition;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.crypto.DigestAlg;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * What {@link MdnBuilder} puts into a receipt. Built with {@link #of} and the {@code with}
 * methods; a null {@code signOptions} means the receipt goes unsigned.
 *
 * @param micToken the algorithm token to write the Received-Content-MIC with, or null to spell it in {@code style}
 */
public record MdnSpec(
        String reportingUa,
        String originalRecipient,
        String finalRecipient,
        String originalMessageId,
        Disposition disposition,
        Mic receivedMic,
        String micToken,
        DigestAlg.MicalgStyle style,
        Map<String, String> extensionFields,
        String humanText,
        PrivateKey signKey,
        X509Certificate signCert,
        SignOptions signOptions) {

    public MdnSpec {
        if (disposition == null) {
            throw new IllegalArgumentException("disposition is null");
        }
        style = style == null ? DigestAlg.MicalgStyle.AS2 : style;
        extensionFields = extensionFields == null ? Map.of() : extensionFields;
    }

    public static MdnSpec of(String reportingUa, String finalRecipient, String originalMessageId,
            Disposition disposition) {
        return new MdnSpec(reportingUa, null, finalRecipient, originalMessageId, disposition, null, null,
                DigestAlg.MicalgStyle.AS2, Map.of(), null, null, null, null);
    }

    public MdnSpec withOriginalRecipient(String v) {
        return new MdnSpec(reportingUa, v, finalRecipient, originalMessageId, disposition, receivedMic, micToken,
                style, extensionFields, humanText, signKey, signCert, signOptions);
    }

    public MdnSpec withStyle(DigestAlg.MicalgStyle v) {
        return new MdnSpec(reportingUa, originalRecipient, finalRecipient, originalMessageId, disposition,
                receivedMic, micToken, v, extensionFields, humanText, signKey, signCert, signOptions);
    }

    public MdnSpec withReceivedMic(Mic mic, String token) {
        return new MdnSpec(reportingUa, originalRecipient, finalRecipient, originalMessageId, disposition, mic,
                token, style, extensionFields, humanText, signKey, signCert, signOptions);
    }

    public MdnSpec withSigning(PrivateKey key, X509Certificate cert, SignOptions options) {
        return new MdnSpec(reportingUa, originalRecipient, finalRecipient, originalMessageId, disposition,
                receivedMic, micToken, style, extensionFields, humanText, key, cert, options);
    }

    public MdnSpec unsigned() {
        return withSigning(null, null, null);
    }
}
