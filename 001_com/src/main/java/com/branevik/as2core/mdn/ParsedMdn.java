package com.branevik.as2core.mdn;

import com.branevik.as2core.as2.Disposition;
import com.branevik.as2core.as2.MessageIds;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.cms.signed.Verified;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A received MDN as {@link MdnParser} read it.
 *
 * @param signed             whether the receipt's signature was verified
 * @param signer             who signed it, or null
 * @param disposition        the Disposition field
 * @param originalMessageId  the Original-Message-ID, or null
 * @param receivedMic        the Received-Content-MIC, or null when absent or unreadable
 * @param reportingUa        the Reporting-UA, or null
 * @param originalRecipient  the address of the Original-Recipient, or null
 * @param finalRecipient     the address of the Final-Recipient, or null
 * @param humanText          the human-readable part, or null
 * @param fields             every field, by lower-cased name, first value kept
 */
public record ParsedMdn(
        boolean signed,
        Verified signer,
        Disposition disposition,
        String originalMessageId,
        Mic receivedMic,
        String reportingUa,
        String originalRecipient,
        String finalRecipient,
        String humanText,
        Map<String, String> fields) {

    public ParsedMdn {
        fields = fields == null ? Map.of() : java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(fields));
    }

    /** A field's value by name, ignoring case, or null. */
    public String field(String name) {
        return name == null ? null : fields.get(name.toLowerCase(Locale.ROOT));
    }

    /** Whether the Received-Content-MIC equals one of the MICs the sender computed. */
    public boolean micMatchesAny(List<Mic> expected) {
        if (receivedMic == null || expected == null) {
            return false;
        }
        for (Mic m : expected) {
            if (receivedMic.matches(m)) {
                return true;
            }
        }
        return false;
    }

    /** The Original-Message-ID without whitespace and angle brackets, or null. */
    public String normalizedOriginalMessageId() {
        return MessageIds.normalize(originalMessageId);
    }
}
