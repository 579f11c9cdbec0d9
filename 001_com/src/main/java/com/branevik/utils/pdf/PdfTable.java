package com.branevik.utils.pdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page-flowing table: header row, proportional column widths, cell wrap,
 * right alignment for numbers, rules between rows, and page breaks that
 * re-draw the header. Built on {@link PdfCanvas} — use that directly when the
 * thing being drawn is not a table.
 *
 * <pre>{@code
 * PdfTable t = new PdfTable(doc, PdfPage.A4, 36);
 * t.columns(new String[]{"Name", "Size"}, new float[]{3, 1}, new boolean[]{false, true});
 * for (String[] row : rows)
 *     t.row(row);
 * t.finish("Generated report");
 * }</pre>
 */
public final class PdfTable {

    public static final int TEXT = 0x222222;
    public static final int MUTED = 0x666666;
    public static final int RULE = 0xCCCCCC;
    public static final int HEADER_FILL = 0xEEF1F5;

    final PdfDocument doc;
    final PdfPage.Size size;
    final float margin;
    final List<PdfPage> pages = new ArrayList<>();

    PdfPage page;
    float y;
    String[] names;
    float[] widths;
    boolean[] right;
    float fontSize = 8.5f;
    final PdfStandardFont font = PdfStandardFont.HELVETICA;
    final PdfStandardFont bold = PdfStandardFont.HELVETICA_BOLD;

    public PdfTable(PdfDocument doc, PdfPage.Size size, float margin) {
        this.doc = doc;
        this.size = size;
        this.margin = margin;
        newPage();
    }

    void newPage() {
        page = doc.addPage(size);
        pages.add(page);
        y = margin;
    }

    public PdfPage page() {
        return page;
    }

    /**
     * The current vertical position, in points from the top of the page.
     * Content drawn directly on the canvas starts here; move the cursor past
     * it with {@link #advance(float)}.
     */
    public float y() {
        return y;
    }

    public float width() {
        return size.width - margin * 2;
    }

    /** The left margin, the x where content drawn outside the table starts. */
    public float left() {
        return margin;
    }

    /** Start another page when less than {@code h} points remain above the footer area. */
    public void need(float h) {
        if (y + h > size.height - margin - 20)
            newPage();
    }

    /**
     * Move the cursor down. For space the caller reserves between rows, around
     * content it draws directly rather than as a table row.
     */
    public void advance(float h) {
        y += h;
    }

    /** The report title and optional subtitle. */
    public void title(String title, String subtitle) {
        PdfCanvas c = page.canvas();
        c.setFont(bold, 16f);
        c.setColor(TEXT);
        y += 16f;
        c.drawText(margin, y, PdfText.fit(bold, 16f, title, width()));
        y += 6f;
        if (subtitle != null && !subtitle.isEmpty()) {
            c.setFont(font, 9f);
            c.setColor(MUTED);
            for (String line : PdfText.wrap(font, 9f, subtitle, width())) {
                y += 12f;
                c.drawText(margin, y, line);
            }
        }
        y += 14f;
    }

    /** A small section heading. */
    public void heading(String text) {
        need(40);
        PdfCanvas c = page.canvas();
        y += 14f;
        c.setFont(bold, 11f);
        c.setColor(TEXT);
        c.drawText(margin, y, PdfText.fit(bold, 11f, text, width()));
        y += 8f;
    }

    /** A free paragraph in the table's own margins. */
    public void paragraph(String text, int color) {
        PdfCanvas c = page.canvas();
        c.setFont(font, 9f);
        c.setColor(color);
        for (String line : PdfText.wrap(font, 9f, text, width())) {
            need(14);
            c = page.canvas();
            c.setFont(font, 9f);
            c.setColor(color);
            y += 12f;
            c.drawText(margin, y, line);
        }
        y += 4f;
    }

    /**
     * Define the columns: header labels, relative widths, and which columns
     * are right aligned (numbers should be).
     */
    public void columns(String[] names, float[] rel, boolean[] right) {
        this.names = names;
        this.right = right;
        float total = 0;
        for (float r : rel)
            total += r;
        widths = new float[rel.length];
        for (int x = 0; x < rel.length; x++)
            widths[x] = width() * rel[x] / total;
        need(40);
        header();
    }

    void header() {
        PdfCanvas c = page.canvas();
        float h = fontSize + 8;
        c.fillRect(margin, y, width(), h, HEADER_FILL);
        c.setFont(bold, fontSize);
        c.setColor(TEXT);
        float x = margin;
        for (int i = 0; i < names.length; i++) {
            String t = PdfText.fit(bold, fontSize, names[i], widths[i] - 6);
            if (right[i])
                c.drawTextRight(x + widths[i] - 3, y + fontSize + 2, t);
            else
                c.drawText(x + 3, y + fontSize + 2, t);
            x += widths[i];
        }
        y += h;
    }

    /** One row; cells wrap within their column and the row grows to fit. */
    public void row(String[] cells) {
        List<List<String>> lines = new ArrayList<>();
        int most = 1;
        for (int i = 0; i < names.length; i++) {
            String v = i < cells.length && cells[i] != null ? cells[i] : "";
            // Right-aligned cells are clipped to one line; everything else wraps.
            List<String> l = right[i] ? Collections.singletonList(
                    PdfText.fit(font, fontSize, v, widths[i] - 6)) : PdfText.wrap(font, fontSize, v, widths[i] - 6);
            if (l.isEmpty())
                l = Collections.singletonList("");
            if (l.size() > 4) {
                // Cells longer than four lines are clipped, with a marker.
                l = new ArrayList<>(l.subList(0, 4));
                l.set(3, PdfText.fit(font, fontSize, l.get(3) + " ...", widths[i] - 6));
            }
            lines.add(l);
            most = Math.max(most, l.size());
        }
        float h = most * (fontSize + 2) + 4;
        if (y + h > size.height - margin - 20) {
            newPage();
            header();
        }
        PdfCanvas c = page.canvas();
        c.setFont(font, fontSize);
        c.setColor(TEXT);
        float x = margin;
        for (int i = 0; i < names.length; i++) {
            List<String> l = lines.get(i);
            for (int k = 0; k < l.size(); k++) {
                float ty = y + fontSize + 1 + k * (fontSize + 2);
                if (right[i])
                    c.drawTextRight(x + widths[i] - 3, ty, l.get(k));
                else
                    c.drawText(x + 3, ty, l.get(k));
            }
            x += widths[i];
        }
        y += h;
        c.drawLine(margin, y, margin + width(), y, 0.3f, RULE);
    }

    /** Footer (left) and "Page n of N" (right) on every page, then done. */
    public void finish(String footer) {
        int n = pages.size();
        for (int i = 0; i < n; i++) {
            PdfCanvas c = pages.get(i).canvas();
            c.setFont(font, 7.5f);
            c.setColor(MUTED);
            float fy = size.height - margin / 2;
            if (footer != null)
                c.drawText(margin, fy, PdfText.fit(font, 7.5f, footer, width() - 80));
            c.drawTextRight(margin + width(), fy, "Page " + (i + 1) + " of " + n);
        }
    }
}
