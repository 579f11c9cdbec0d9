/*
 * Models the Disposition header of an AS2 receipt as an immutable record. Its compact constructor
 * trims, canonicalizes and validates every part, so any instance can be written by format and read
 * back by parse. The factories processed, of and warning build the usual automatic-mode
 * dispositions. parse splits a header value into mode, type and modifier, then goes through the
 * same invalidPart checks and the same constructor. isSuccess, isWarning and isError classify the
 * outcome, and failure maps the modifier back to a Failure constant. Every character test relies
 * on the classes in HeaderText.
 */
package com.branevik.as2core.as2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

/**
 * The {@code Disposition} header of an AS2 MDN.
 *
 * <p>{@code disposition = disposition-mode ";" disposition-type} and
 * {@code disposition-mode = action-mode "/" sending-mode}. Everything up to the first {@code ';'}
 * is the mode, everything after it is the type. A bare type without a mode is also accepted by
 * {@link #parse}.
 *
 * <p>The type names the outcome of the transaction. Only "processed" means the receiver accepted
 * the message.
 *
 * <p>A type may be followed by a modifier: a modifier-kind and an optional modifier-description.
 * A {@code warning} modifier on {@code processed} still counts as success ({@link #isSuccess()});
 * {@code error} and {@code failure} count as errors ({@link #isError()}).
 *
 * <p>The modifier's kind is lowercased and its text left alone.
 *
 * @param actionMode   null, or {@code automatic-action} / {@code manual-action} (or another token
 *                     ending in {@code -action})
 * @param sendingMode  null, or {@code MDN-sent-automatically} / {@code MDN-sent-manually}
 * @param type         the outcome
 * @param modifierKind lowercased modifier kind, null when absent
 * @param modifierText the modifier description, null when absent
 */
public record Disposition(String actionMode, String sendingMode, Disposition.Type type,
                          String modifierKind, String modifierText) {

    /** The disposition type. */
    public enum Type {
        /**
         * Each constant's lowercased name is its wire token, so renaming a constant changes both
         * what format writes and what parse accepts.
         */
        PROCESSED, FAILED, DISPLAYED, DELETED, DISPATCHED, DENIED;

        /** The wire token: the name in ASCII lowercase. */
        public String token() { return HeaderText.lowerAscii(name()); }

        /**
         * Matches constant names case-insensitively and returns null instead of throwing, so parse
         * can report an unknown type as malformed; for example "Processed" gives PROCESSED and
         * "accepted" gives null.
         */
        static Type fromToken(String t) {
            for (Type x : values()) if (x.name().equalsIgnoreCase(t)) return x;
            return null;
        }
    }

    /** Action mode: the MDN was sent because of an automatic processing rule. */
    public static final String AUTOMATIC_ACTION = "automatic-action";

    /** Action mode: the MDN was sent after human action. */
    public static final String MANUAL_ACTION = "manual-action";

    /** Sending mode: the MDN was sent automatically. */
    public static final String MDN_SENT_AUTOMATICALLY = "MDN-sent-automatically";

    /** Sending mode: the MDN was sent manually. */
    public static final String MDN_SENT_MANUALLY = "MDN-sent-manually";

    /** Modifier kind: an error. */
    public static final String ERROR = "error";

    /** Modifier kind: accepted, with a warning. */
    public static final String WARNING = "warning";

    /** Modifier kind: the processing of the message failed. */
    public static final String FAILURE = "failure";

    /**
     * The order of steps matters: parts are trimmed and canonicalized first, then validated, and
     * the kind is lowercased only after it has passed invalidPart. Blank parts become null, so an
     * empty mode falls back to the automatic defaults when written.
     */
    public Disposition {
        if (type == null) {
            throw new IllegalArgumentException("disposition type is null");
        }
        // Known modes are rewritten to their canonical spelling, so " MANUAL-ACTION " is stored as
        // "manual-action"; extension tokens are kept as given.
        actionMode = canonical(clean(actionMode), AUTOMATIC_ACTION, MANUAL_ACTION);
        sendingMode = canonical(clean(sendingMode), MDN_SENT_AUTOMATICALLY, MDN_SENT_MANUALLY);
        modifierKind = clean(modifierKind);
        modifierText = clean(modifierText);

        // Everything the grammar would reject, rejected here, so anything constructed directly
        // is sendable and format()<->parse() round-trips.
        String bad = invalidPart(actionMode, sendingMode, modifierKind, modifierText);
        if (bad != null) {
            throw new IllegalArgumentException(bad);
        }
        if (modifierKind != null) modifierKind = HeaderText.lowerAscii(modifierKind);
    }

    /**
     * Trims spaces and tabs and maps a blank result to null, so empty and absent parts are treated
     * alike from here on.
     */
    private static String clean(String s) {
        if (s == null) return null;
        s = HeaderText.trimWsp(s);
        return s.isEmpty() ? null : s;
    }

    /**
     * Why a present component of a disposition is not writable, or null. These are exclusions
     * from the grammar, not tests of membership in a list of known names.
     */
    private static String invalidPart(String actionMode, String sendingMode,
                                      String kind, String text) {
        // Checks run in a fixed order and the first failing one supplies the message. A text
        // without a kind is refused because format writes the description only after a kind.
        if (text != null && kind == null) return "modifier text without a modifier kind";
        if (!isWord(actionMode, "/,:")) return "action mode holds an illegal character";
        // Any token ending in -action passes, case-insensitively, for example "custom-action"; a
        // bare "automatic" fails here.
        if (actionMode != null && !isActionMode(actionMode)) return "action mode does not end in -action";
        if (!isWord(sendingMode, "/,:")) return "sending mode holds an illegal character";
        if (!isWord(kind, "/,:")) return "modifier kind holds an illegal character";
        // The description may hold spaces, tabs, ':', '/' and ',' because it is the last item
        // written, but a ';' would end the type segment when parsed again.
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // Printable ASCII and whitespace, but no ';'.
                if (!HeaderText.isVchar(c) && !HeaderText.isWsp(c) || c == ';') {
                    return "modifier text holds an illegal character";
                }
            }
        }
        return null;
    }

    /** A bare word: printable ASCII, not a parameter separator, and not in {@code fatal}. */
    private static boolean isWord(String s, String fatal) {
        // A null part is absent and therefore accepted. Space is not a VCHAR, so a mode or kind is
        // always a single word, and '/' and ':' are the characters parse splits on.
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!HeaderText.isVchar(c) || c == ';' || fatal.indexOf(c) >= 0) return false;
        }
        return true;
    }

    /** A processed MDN with no modifier. */
    public static Disposition processed() {
        // Uses the canonical automatic modes with no modifier, so format gives
        // "automatic-action/MDN-sent-automatically; processed".
        return new Disposition(AUTOMATIC_ACTION, MDN_SENT_AUTOMATICALLY, Type.PROCESSED, null, null);
    }

    /**
     * The MDN for {@code failure}: {@link Failure#isFailedType()} picks the type, and the
     * failure's modifier kind and text are carried as the modifier.
     *
     * @throws IllegalArgumentException when the failure is null or has no MDN disposition
     */
    public static Disposition of(Failure failure) {
        // The kind and text come from the Failure constant. If they do not pass invalidPart, the
        // constructor throws IllegalArgumentException.
        if (failure == null) throw new IllegalArgumentException("failure is null");
        if (!failure.hasDisposition()) {
            throw new IllegalArgumentException(failure + " has no MDN disposition");
        }
        // The type is PROCESSED unless the Failure says otherwise. A processed result carrying an
        // error or failure modifier still counts as an error in isError.
        Type type = failure.isFailedType() ? Type.FAILED : Type.PROCESSED;
        return new Disposition(AUTOMATIC_ACTION, MDN_SENT_AUTOMATICALLY, type,
                failure.modifierKind(), failure.modifierText());
    }

    /**
     * A {@code processed} MDN carrying the {@code warning} modifier, with {@code text} as the
     * modifier description.
     *
     * <p>The description is made writable: a {@code ;} becomes a comma, control characters and
     * other whitespace become a space, and whatever else is not printable ASCII becomes {@code ?}.
     */
    public static Disposition warning(String text) {
        String t = null;
        if (text != null) {
            StringBuilder sb = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == ';') sb.append(',');
                else if (HeaderText.isVchar(c) || c == ' ') sb.append(c);
                else if (HeaderText.isCtl(c) || Character.isWhitespace(c)) sb.append(' ');
                else sb.append('?');
            }
            t = sb.toString();
        }
        // A null text gives a warning with no description. An all-whitespace description is turned
        // into null by the constructor's clean.
        return new Disposition(AUTOMATIC_ACTION, MDN_SENT_AUTOMATICALLY, Type.PROCESSED,
                WARNING, t);
    }

    /**
     * Parses the {@code Disposition} header. Whatever is not shaped as the grammar requires is
     * {@link Failure#MALFORMED}.
     */
    public static Disposition parse(String value) throws As2Exception {
        // Blank input and any control character other than tab are refused before splitting, so
        // the later substrings hold only printable characters, tabs or non-ASCII.
        if (value == null || value.isBlank()) throw malformed("is empty");
        HeaderText.rejectCtl(value, "Disposition");

        // disposition = disposition-mode ";" disposition-type
        // disposition-mode = action-mode "/" sending-mode
        // Without a mode the value is a bare type.
        int semi = value.indexOf(';');
        // Only the part before the first ';' decides whether a mode is present.
        String first = HeaderText.trimWsp(semi < 0 ? value : value.substring(0, semi));
        String actionMode = null, sendingMode = null, typeSegment;
        // A mode is recognized only by an action part ending in -action. So "processed; x" is read
        // as a bare type, and everything after its first ';' is ignored.
        if (isMode(first)) {
            int slash = first.indexOf('/');
            // With no slash the whole segment is the action mode and the sending mode stays null.
            // For example "manual-action; processed" stores sendingMode null, which format writes
            // as MDN-sent-automatically.
            actionMode = HeaderText.trimWsp(slash < 0 ? first : first.substring(0, slash));
            if (slash >= 0) sendingMode = HeaderText.trimWsp(first.substring(slash + 1));
            if (semi < 0) throw malformed("has a disposition-mode but no disposition type");
            // The type ends at the next ';', if any.
            int next = value.indexOf(';', semi + 1);
            typeSegment = HeaderText.trimWsp(value.substring(semi + 1, next < 0 ? value.length() : next));
        } else {
            typeSegment = first; // no mode: the part before the first ';' is the type
        }
        if (typeSegment.isEmpty()) throw malformed("has no disposition type");

        // disposition-type = disposition-type-enum [ "/" disposition-modifier ]
        int slash = typeSegment.indexOf('/');
        // The type word is everything before the first '/', trimmed. "processed/warning: low disk"
        // gives type "processed" and modifier "warning: low disk".
        String typeWord = typeSegment.substring(0, slash < 0 ? typeSegment.length() : slash);
        Type type = Type.fromToken(HeaderText.trimWsp(typeWord));
        if (type == null) throw malformed("has an unknown disposition type");

        // disposition-modifier = modifier-kind [ ":" modifier-description ]; the kind ends at the
        // first ':' or, failing that, at the first whitespace.
        String kind = null, text = null;
        if (slash >= 0) {
            String modifier = HeaderText.trimWsp(typeSegment.substring(slash + 1));
            int colon = modifier.indexOf(':');
            // Without a ':', the first space or tab ends the kind, so "error
            // unexpected-processing-error" splits into kind "error" and that text. A ':' wins even
            // after a space: "error x: y" gives kind "error x", which isWord then refuses.
            if (colon < 0) colon = firstWsp(modifier);
            if (colon < 0) kind = modifier;
            else {
                kind = HeaderText.trimWsp(modifier.substring(0, colon));
                // Non-ASCII characters of the description become '?'.
                text = asciiText(HeaderText.trimWsp(modifier.substring(colon + 1)));
            }
            // "processed/" yields an empty kind and no text, so it is read as no modifier.
            // "processed/: text" has text but no kind and is refused.
            if (kind.isEmpty()) {
                // A dangling "/" carries no modifier; a description with no kind is malformed.
                if (text == null || text.isEmpty()) {
                    kind = null;
                    text = null;
                } else {
                    throw malformed("has a modifier description without a modifier");
                }
            }
        }

        // Held to the same rules as a constructed disposition, so a parsed one can be written.
        String bad = invalidPart(actionMode, sendingMode, kind,
                text == null || text.isEmpty() ? null : text);
        if (bad != null) throw malformed(bad);

        // The constructor lowercases the kind and canonicalizes the modes, so "Automatic-Action"
        // is stored as "automatic-action".
        return new Disposition(actionMode, sendingMode, type, kind, text);
    }

    /**
     * The modifier description with every character above {@code '~'} replaced with a single
     * {@code ?}.
     */
    private static String asciiText(String t) {
        // The builder is created only at the first replacement, so an all-ASCII description is
        // returned as the same string. For example "café" becomes "caf?".
        StringBuilder sb = null;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c > '~') {
                if (sb == null) sb = new StringBuilder(t);
                sb.setCharAt(i, '?');
            }
        }
        return sb == null ? t : sb.toString();
    }

    /**
     * Tests only the text before the first '/': "automatic-action/MDN-sent-automatically" is a
     * mode, and "processed" is not.
     */
    private static boolean isMode(String first) {
        int slash = first.indexOf('/');
        return isActionMode(HeaderText.trimWsp(slash < 0 ? first : first.substring(0, slash)));
    }

    /**
     * The token is lowercased first, so "AUTOMATIC-ACTION" also matches.
     */
    private static boolean isActionMode(String token) {
        // Every action mode, known or extension, ends in "-action".
        return HeaderText.lowerAscii(token).endsWith("-action");
    }

    /**
     * Returns the constant itself for a case-insensitive match, so stored known modes compare
     * equal with equals(). Any other token is returned unchanged.
     */
    private static String canonical(String token, String first, String second) {
        if (token == null) return null;
        if (token.equalsIgnoreCase(first)) return first;
        if (token.equalsIgnoreCase(second)) return second;
        return token;
    }

    /**
     * Returns -1 when the string holds no space or tab.
     */
    private static int firstWsp(String s) {
        for (int i = 0; i < s.length(); i++) if (HeaderText.isWsp(s.charAt(i))) return i;
        return -1;
    }

    /**
     * Builds the exception rather than throwing it, so callers write "throw malformed(...)" and
     * the compiler sees that the branch ends.
     */
    private static As2Exception malformed(String what) {
        return new As2Exception(Failure.MALFORMED, "Disposition " + what);
    }

    /**
     * The {@code Disposition} value, e.g. {@code automatic-action/MDN-sent-automatically; processed}.
     * The mode elements default to their automatic values.
     */
    public String format() {
        // Writes "; " after the mode and ": " before the description, and parse trims both spaces.
        // Null modes are written with their automatic values, so parsing the output gives those
        // values rather than null.
        StringBuilder sb = new StringBuilder(64);
        sb.append(actionMode == null ? AUTOMATIC_ACTION : actionMode)
                .append('/')
                .append(sendingMode == null ? MDN_SENT_AUTOMATICALLY : sendingMode)
                .append("; ").append(type.token());
        // The description is written only after a kind; the constructor ensures a text never
        // exists without one.
        if (modifierKind != null) {
            sb.append('/').append(modifierKind);
            if (modifierText != null) sb.append(": ").append(modifierText);
        }
        return sb.toString();
    }

    /** True only for {@code processed} with no modifier or with {@code warning}. */
    public boolean isSuccess() {
        // Any other modifier, for example processed/error, is not a success.
        return type == Type.PROCESSED && (modifierKind == null || WARNING.equals(modifierKind));
    }

    /** True when the modifier kind is {@code warning}. */
    public boolean isWarning() {
        return WARNING.equals(modifierKind);
    }

    /** True when the receiver reported a failure of any kind. */
    public boolean isError() {
        // This is not the opposite of isSuccess: displayed or dispatched with no modifier is
        // neither a success nor an error, and processed/warning is a success and not an error.
        return ERROR.equals(modifierKind)
                || FAILURE.equals(modifierKind)
                || type == Type.FAILED
                || type == Type.DENIED
                || type == Type.DELETED;
    }

    /**
     * The named failure carried by this disposition, or null when there is no modifier text or
     * no failure matches it.
     */
    public Failure failure() {
        // Kind and text are both compared case-insensitively, and the first matching constant in
        // Failure declaration order wins.
        if (modifierKind == null || modifierText == null) return null;
        for (Failure f : Failure.values()) {
            if (f.hasDisposition()
                    && f.modifierKind().equalsIgnoreCase(modifierKind)
                    && f.modifierText().equalsIgnoreCase(modifierText)) {
                return f;
            }
        }
        return null;
    }
}
