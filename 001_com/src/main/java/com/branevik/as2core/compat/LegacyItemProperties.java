package com.branevik.as2core.compat;

import com.branevik.as2core.as2.Disposition;
import com.branevik.as2core.as2.MessageIds;
import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.mdn.ParsedMdn;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Computes the legacy item-property map from the message id, the expected
 * MICs, the parsed MDN and the result.
 *
 * <p>Every value is normalized to a <b>single line</b> (except {@code text},
 * which keeps its line breaks): control characters are replaced by spaces,
 * not dropped.
 */
public final class LegacyItemProperties {

    private LegacyItemProperties() {
    }

    // Legacy key names.

    /** The sent MIC shown for the result; empty when none was expected. */
    public static final String MIC = "mic";
    /** The outgoing message id. */
    public static final String OID = "oid";
    public static final String ASYNC = "async";
    // MDN keys, set only when an MDN was parsed.
    public static final String ORIGINAL_MESSAGE_ID = "original-message-id";
    public static final String ORIGINAL_MESSAGE_ID_REPORTED = "original-message-id_reported";
    public static final String RECEIVED_CONTENT_MIC = "received-content-mic";
    public static final String DISPOSITION = "disposition";
    public static final String REPORTING_UA = "reporting-ua";
    public static final String ORIGINAL_RECIPIENT = "original-recipient";
    public static final String FINAL_RECIPIENT = "final-recipient";
    public static final String TEXT = "text";

    /** Failure text — empty on a success result. */
    public static final String MDN_RESULT = "mdn_result";

    // AS2 v2 keys.

    public static final String V2_MESSAGE_ID = "as2v2_message_id";
    public static final String V2_DISPOSITION_TYPE = "as2v2_disposition_type";
    public static final String V2_DISPOSITION_MODIFIER = "as2v2_disposition_modifier";
    public static final String V2_MDN_SIGNED = "as2v2_mdn_signed";
    public static final String V2_MIC_OK = "as2v2_mic_ok";

    /**
     * @param expectedMics MICs of the message as sent (possibly several
     *                     algorithms; null is taken as empty, a null element
     *                     is a programming error)
     * @param async        async MDN expected
     * @param mdn          the parsed MDN, or null
     * @param success      the dispatch outcome
     * @param errorText    human failure text (wins over the derived text);
     *                     control characters fold to spaces
     */
    public static Map<String, String> forResult(String messageId,
                                                List<Mic> expectedMics,
                                                boolean async,
                                                ParsedMdn mdn,
                                                boolean success,
                                                String errorText) {
        List<Mic> expected = expectedMics == null ? List.of() : expectedMics;
        for (Mic e : expected) {
            if (e == null) {
                throw new IllegalArgumentException("expectedMics holds null");
            }
        }
        String oid = messageId == null ? "" : oneLine(messageId);
        Mic shown = shownMic(expected, mdn);

        Map<String, String> m = new LinkedHashMap<>();
        m.put(MIC, shown == null ? "" : shown.format(DigestAlg.MicalgStyle.AS2));
        m.put(OID, oid);
        m.put(ASYNC, Boolean.toString(async));
        if (mdn != null) {
            // original-message-id: the reported value when it agrees with the
            // sent id; on a mismatch the sent id is kept and the reported one
            // goes alongside it.
            String reported = mdn.originalMessageId();
            if (reported == null) {
                m.put(ORIGINAL_MESSAGE_ID, oid);
            } else if (messageId == null
                    || MessageIds.normalize(reported).equals(MessageIds.normalize(messageId))) {
                m.put(ORIGINAL_MESSAGE_ID, oneLine(reported));
            } else {
                m.put(ORIGINAL_MESSAGE_ID, oid);
                m.put(ORIGINAL_MESSAGE_ID_REPORTED, oneLine(reported));
            }
            String rawMic = mdn.field(RECEIVED_CONTENT_MIC);
            m.put(RECEIVED_CONTENT_MIC,
                    rawMic != null ? oneLine(rawMic)
                            : mdn.receivedMic() != null
                            ? mdn.receivedMic().format(DigestAlg.MicalgStyle.AS2) : "");
            String rawDisposition = mdn.field(DISPOSITION);
            m.put(DISPOSITION, rawDisposition != null ? oneLine(rawDisposition)
                    : mdn.disposition().format());
            putField(m, mdn, REPORTING_UA, mdn.reportingUa());
            putField(m, mdn, ORIGINAL_RECIPIENT, mdn.originalRecipient());
            putField(m, mdn, FINAL_RECIPIENT, mdn.finalRecipient());
            if (mdn.humanText() != null) {
                m.put(TEXT, controls(mdn.humanText().trim(), true));
            }
        }
        m.put(MDN_RESULT, success ? "" : failureText(errorText, mdn, expected, shown));

        m.put(V2_MESSAGE_ID, messageId == null ? "" : oneLine(MessageIds.normalize(messageId)));
        m.put(V2_DISPOSITION_TYPE, mdn == null ? "" : mdn.disposition().type().token());
        m.put(V2_DISPOSITION_MODIFIER, mdn == null ? "" : modifier(mdn.disposition()));
        m.put(V2_MDN_SIGNED, Boolean.toString(mdn != null && mdn.signed()));
        m.put(V2_MIC_OK, Boolean.toString(mdn != null && mdn.micMatchesAny(expected)));
        return Collections.unmodifiableMap(m);
    }

    /**
     * The on-disk MDN file name for {@code messageId} — deterministic; any
     * character outside letters, digits and {@code . _ @ -} becomes {@code _},
     * and a leading dot is replaced.
     */
    public static String mdnFileName(String messageId) {
        if (messageId == null || messageId.isBlank()) {
            throw new IllegalArgumentException("messageId is null or blank");
        }
        StringBuilder sb = new StringBuilder(messageId.length() + 4);
        for (int i = 0; i < messageId.length(); i++) {
            char c = messageId.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
                    || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '@' || c == '-';
            sb.append(ok ? c : '_');
        }
        String name = sb.toString();
        if (name.startsWith(".")) {
            name = "_" + name.substring(1);
        }
        return name + ".mdn";
    }

    // ---- helpers -------------------------------------------------------

    /** Puts the raw MDN field, else the parsed value, else nothing. */
    private static void putField(Map<String, String> m, ParsedMdn mdn, String name,
                                 String parsed) {
        String raw = mdn.field(name);
        if (raw != null) {
            m.put(name, oneLine(raw));
        } else if (parsed != null) {
            m.put(name, oneLine(parsed));
        }
    }

    /**
     * The expected MIC the result displays: one matching the reported MIC,
     * else one with the reported algorithm, else the first; null when none
     * was expected.
     */
    private static Mic shownMic(List<Mic> expected, ParsedMdn mdn) {
        if (expected.isEmpty()) {
            return null;
        }
        Mic reported = mdn == null ? null : mdn.receivedMic();
        if (reported != null) {
            for (Mic e : expected) {
                if (e.matches(reported)) {
                    return e;
                }
            }
            for (Mic e : expected) {
                if (e.algorithm() == reported.algorithm()) {
                    return e;
                }
            }
        }
        return expected.get(0);
    }

    private static String modifier(Disposition d) {
        if (d.modifierKind() == null) {
            return "";
        }
        return d.modifierText() == null
                ? d.modifierKind() : d.modifierKind() + ": " + oneLine(d.modifierText());
    }

    /**
     * Failure text in order: the given error text; no receipt; a failure
     * disposition; a MIC mismatch; a generic fallback.
     */
    private static String failureText(String errorText, ParsedMdn mdn,
                                      List<Mic> expected, Mic shown) {
        if (errorText != null && !errorText.isBlank()) {
            return oneLine(errorText.trim());
        }
        if (mdn == null) {
            return "AS2 send failed: no receipt was received";
        }
        Disposition d = mdn.disposition();
        if (!d.isSuccess()) {
            return "AS2 receipt reported " + oneLine(d.format());
        }
        if (!mdn.micMatchesAny(expected)) {
            String sent = shown == null ? "" : legacyCompareForm(shown.format(DigestAlg.MicalgStyle.AS2));
            String raw = mdn.field(RECEIVED_CONTENT_MIC);
            String received = raw == null ? "NONE" : legacyCompareForm(raw);
            return "AS2 send MIC (" + sent + ") did not match with received MIC (" + received + ")";
        }
        return "AS2 receipt was not accepted";
    }

    /**
     * The MIC in the legacy comparison form: spaces and commas removed, upper
     * case, SHA-1 and SHA-256 unhyphenated.
     */
    private static String legacyCompareForm(String mic) {
        return oneLine(mic)
                .replace(" ", "")
                .replace(",", "")
                .toUpperCase(Locale.ROOT)
                .replace("SHA-1", "SHA1")
                .replace("SHA-256", "SHA256");
    }

    /** One line: every control character except tab is replaced by a space. */
    private static String oneLine(String s) {
        return controls(s, false);
    }

    /** Shared scrubber; {@code keepLineBreaks} preserves CR/LF for the text. */
    private static String controls(String s, boolean keepLineBreaks) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean lineBreak = c == '\r' || c == '\n';
            if ((c < 0x20 && c != '\t' || c == 0x7f) && !(keepLineBreaks && lineBreak)) {
                if (sb == null) {
                    sb = new StringBuilder(s);
                }
                sb.setCharAt(i, ' ');
            }
        }
        return sb == null ? s : sb.toString();
    }
}
