package com.branevik.utils.pdf;

import java.util.HashMap;
import java.util.Map;

/**
 * Standard base fonts every PDF reader ships with, so they are referenced by
 * name and never embedded — a report costs no extra bytes for its body text.
 * Three families, each in plain, bold, italic and bold-italic.
 */
public enum PdfStandardFont {

    HELVETICA,
    HELVETICA_BOLD,
    HELVETICA_OBLIQUE,
    HELVETICA_BOLD_OBLIQUE,
    TIMES_ROMAN,
    TIMES_BOLD,
    TIMES_ITALIC,
    TIMES_BOLD_ITALIC,
    COURIER,
    COURIER_BOLD,
    COURIER_OBLIQUE,
    COURIER_BOLD_OBLIQUE;

    /** A zero-width character that takes no space. */
    static final int SKIP = -2;

    /** A character with no glyph in this font. */
    static final int MISSING = -1;

    private static final Map<Integer, Integer> UNICODE_TO_GLYPH = new HashMap<>();
    private static final Map<String, Integer> NAME_TO_GLYPH = new HashMap<>();
    static final int QUESTION;
    static final int SPACE;

    static {
        for (int x = 0; x < StandardFontMetrics.GLYPHS.length; x++)
            NAME_TO_GLYPH.put(StandardFontMetrics.GLYPHS[x], x);
        for (int x = 0; x < StandardFontMetrics.UNICODE.length; x += 2)
            UNICODE_TO_GLYPH.put(StandardFontMetrics.UNICODE[x], StandardFontMetrics.UNICODE[x + 1]);
        QUESTION = NAME_TO_GLYPH.get("question");
        SPACE = NAME_TO_GLYPH.get("space");
    }

    /** The PostScript name written into the PDF. */
    public String postScriptName() {
        return StandardFontMetrics.NAMES[ordinal()];
    }

    /**
     * The width of the text at the given size. Characters without a glyph
     * measure as a question mark; zero-width characters measure as nothing.
     */
    public float width(String text, float size) {
        if (text == null || text.isEmpty())
            return 0f;
        short[] w = StandardFontMetrics.WIDTHS[ordinal()];
        long total = 0;
        for (int x = 0; x < text.length(); ) {
            int cp = text.codePointAt(x);
            x += Character.charCount(cp);
            int g = glyphFor(cp);
            if (g == SKIP)
                continue;
            if (g == MISSING)
                g = QUESTION;
            total += w[g];
        }
        return total * size / 1000f;
    }

    /** True when every character can be shown. */
    public boolean canShow(String text) {
        if (text == null)
            return true;
        for (int x = 0; x < text.length(); ) {
            int cp = text.codePointAt(x);
            x += Character.charCount(cp);
            if (glyphFor(cp) == MISSING)
                return false;
        }
        return true;
    }

    /** Ascender height above the baseline. */
    public float ascent(float size) {
        return StandardFontMetrics.METRICS[ordinal()][0] * size / 1000f;
    }

    /** Descender depth below the baseline. */
    public float descent(float size) {
        return StandardFontMetrics.METRICS[ordinal()][1] * size / 1000f;
    }

    /** Height of capital letters above the baseline. */
    public float capHeight(float size) {
        return StandardFontMetrics.METRICS[ordinal()][2] * size / 1000f;
    }

    /** Distance between successive lines: the size with 20% of leading. */
    public float lineHeight(float size) {
        return size * 1.2f;
    }

    /** True for a fixed-pitch font, otherwise proportional. */
    public boolean isFixedPitch() {
        return StandardFontMetrics.METRICS[ordinal()][9] == 1;
    }

    int glyphWidth(int glyph) {
        return StandardFontMetrics.WIDTHS[ordinal()][glyph];
    }

    static int glyphFor(int cp) {
        // Whitespace all measures as one space.
        if (cp == 0x09 || cp == 0x0A || cp == 0x0D || cp == 0x2028 || cp == 0x2029
                || (cp >= 0x2000 && cp <= 0x200A) || cp == 0x3000 || cp == 0x205F)
            return SPACE;
        if (cp == 0x200B || cp == 0x200C || cp == 0x200D || cp == 0xFEFF || cp == 0x2060)
            return SKIP;
        Integer g = UNICODE_TO_GLYPH.get(cp);
        return g == null ? MISSING : g;
    }

    static String glyphName(int glyph) {
        return StandardFontMetrics.GLYPHS[glyph];
    }

    static int glyphIndex(String name) {
        Integer g = NAME_TO_GLYPH.get(name);
        return g == null ? -1 : g;
    }
}
