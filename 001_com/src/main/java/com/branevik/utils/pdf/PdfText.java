package com.branevik.utils.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Fitting text into a width measured with a standard font: cutting one line with an ellipsis, or
 * wrapping at spaces (and inside words too long for a line).
 */
public final class PdfText {

    private static final String ELLIPSIS = "...";

    private PdfText() {
    }

    /** The text, cut and ended with "..." when it is wider than maxWidth. */
    public static String fit(PdfStandardFont font, float size, String text, float maxWidth) {
        if (text == null)
            return "";
        if (font.width(text, size) <= maxWidth)
            return text;
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + ELLIPSIS, size) > maxWidth)
            end = text.offsetByCodePoints(end, -1);
        return end == 0 ? "" : text.substring(0, end).stripTrailing() + ELLIPSIS;
    }

    /**
     * The text broken into lines no wider than maxWidth: at line breaks, then between words; a word
     * wider than a line is split. Empty or null text gives no lines.
     */
    public static List<String> wrap(PdfStandardFont font, float size, String text, float maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty())
            return lines;
        for (String para : text.split("\r\n|\r|\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.trim().split("[ \t]+")) {
                if (word.isEmpty())
                    continue;
                String joined = line.length() == 0 ? word : line + " " + word;
                if (font.width(joined, size) <= maxWidth) {
                    line.setLength(0);
                    line.append(joined);
                    continue;
                }
                if (line.length() > 0)
                    lines.add(line.toString());
                line.setLength(0);
                // Split a word that does not fit on a line of its own.
                while (font.width(word, size) > maxWidth) {
                    int cut = word.offsetByCodePoints(0, 1);
                    while (cut < word.length() && font.width(word.substring(0, word.offsetByCodePoints(cut, 1)), size) <= maxWidth)
                        cut = word.offsetByCodePoints(cut, 1);
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
