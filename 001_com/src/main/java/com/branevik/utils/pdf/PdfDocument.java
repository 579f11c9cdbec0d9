/*
 * Turns pages, images and the text, shapes and links drawn on each page's canvas into one complete
 * PDF byte array. toBytes first gathers, for every standard font, each code point and glyph used
 * anywhere in the document. FontUse.buildSlots then gives each one a single byte code in one or
 * more Type1 font objects, built on WinAnsiEncoding plus a Differences list. All object numbers
 * are reserved from PdfWriter before any object is written, so pages, fonts, images and
 * annotations can refer to each other; then every object is filled and the writer finishes the
 * file. The WinAnsi tables are built once at class load and shared by slot building and font
 * writing.
 */
package com.branevik.utils.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class PdfDocument {
    /**
     * Glyph name for each single byte WinAnsi code, or null where the table has none: 0 to 31,
     * 127, and the "-" gaps at 129, 141, 143, 144 and 157.
     */
    private static final String[] WIN_ANSI = new String[256];
    /**
     * Reverse of WIN_ANSI, keyed by Unicode code point, holding only codes that have a glyph name.
     */
    private static final Map<Integer, Integer> WIN_ANSI_CODE = new HashMap<>();

    /**
     * Splits the space separated names and stores them from code first onward; a "-" leaves that
     * code null.
     */
    private static void fill(String names, int first, int count) {
        String[] n = names.split(" ");
        // A wrong count would shift every later name onto the wrong code, so class loading fails
        // instead.
        if (n.length != count) {
            throw new IllegalStateException("WinAnsi table at " + first + " has " + n.length + " names");
        }
        for (int x = 0; x < n.length; x++) {
            if (!n[x].equals("-")) {
                WIN_ANSI[first + x] = n[x];
            }
        }
    }

    static {
        String ascii = "space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde";
        String high = "Euro - quotesinglbase florin quotedblbase ellipsis dagger daggerdbl circumflex perthousand Scaron guilsinglleft OE - Zcaron - - quoteleft quoteright quotedblleft quotedblright bullet endash emdash tilde trademark scaron guilsinglright oe - zcaron Ydieresis";
        String latin1 = "space exclamdown cent sterling currency yen brokenbar section dieresis copyright ordfeminine guillemotleft logicalnot hyphen registered macron degree plusminus twosuperior threesuperior acute mu paragraph periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf threequarters questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis";
        // Three runs cover 32 to 126, 128 to 159 and 160 to 255; 127 stays null because the ascii
        // run ends at 126.
        fill(ascii, 32, 95);
        fill(high, 128, 32);
        fill(latin1, 160, 96);
        // Maps each Unicode code point to its WinAnsi code.
        Charset cp1252 = Charset.forName("windows-1252");
        for (int c = 32; c < 256; c++) {
            if (WIN_ANSI[c] != null) {
                // Decodes the single byte through the windows-1252 charset to get its code point,
                // for example 128 to U+20AC; 160 decodes to U+00A0, so it maps there while U+0020
                // maps to 32.
                int cp = new String(new byte[]{(byte) c}, cp1252).codePointAt(0);
                WIN_ANSI_CODE.put(cp, c);
            }
        }
    }

    /** One font object with up to 256 single byte codes. */
    private static final class Slot {
        /**
         * Read by writeFont for the FirstChar and LastChar range and for the ToUnicode CMap
         * entries.
         */
        final TreeMap<Integer, Integer> codeToCodePoint = new TreeMap<>();
        /**
         * Glyph index per code, read by writeFont to look up each width.
         */
        final TreeMap<Integer, Integer> codeToGlyph = new TreeMap<>();
        /** Codes whose glyph is not what WinAnsi encoding maps them to. */
        final TreeMap<Integer, Integer> differences = new TreeMap<>();
        /**
         * Set in toBytes while object numbers are reserved, before any font is written.
         */
        String resourceName;
        int objectNumber;
        int toUnicodeNumber;

        /**
         * buildSlots never hands out the same code twice within one slot, so no earlier entry is
         * overwritten.
         */
        void add(Integer code, Integer codePoint, Integer glyph, boolean difference) {
            codeToCodePoint.put(code, codePoint);
            codeToGlyph.put(code, glyph);
            if (difference) {
                differences.put(code, glyph);
            }
        }
    }

    /** Every Unicode code point shown in one standard font. */
    private static final class FontUse {
        final PdfStandardFont font;
        /**
         * Code point to glyph index, filled from every TextOp; a later op showing the same code
         * point replaces the glyph. The TreeMap keeps slot assignment in ascending code point
         * order, so output is repeatable.
         */
        final TreeMap<Integer, Integer> codePoints = new TreeMap<>();
        final List<Slot> slots = new ArrayList<>();
        /**
         * Code point to {slot index, byte code}; content() looks up every shown character here to
         * pick the font resource and hex byte.
         */
        final Map<Integer, int[]> place = new HashMap<>();
        /**
         * One descriptor object is shared by all slots of this font.
         */
        int descriptorNumber;

        FontUse(PdfStandardFont font) {
            this.font = font;
        }

        /**
         * Places glyphs into font slots: the WinAnsi code where its glyph is
         * right, otherwise free single byte codes, opening further slots when
         * these run out.
         */
        void buildSlots() {
            // Clearing makes the method safe to call again on the same FontUse.
            slots.clear();
            place.clear();
            Slot first = new Slot();
            slots.add(first);
            boolean[] taken = new boolean[256];
            List<Integer> extras = new ArrayList<>();
            for (Map.Entry<Integer, Integer> e : codePoints.entrySet()) {
                Integer code = WIN_ANSI_CODE.get(e.getKey());
                // A code point keeps its WinAnsi code only when the font's glyph name matches the
                // table name; for example U+0041 goes to code 65 because both say "A". Anything
                // else needs a code whose glyph is redefined.
                if (code != null && WIN_ANSI[code].equals(PdfStandardFont.glyphName(e.getValue()))) {
                    first.add(code, e.getKey(), e.getValue(), false);
                    place.put(e.getKey(), new int[]{0, code});
                    taken[code] = true;
                } else {
                    extras.add(e.getKey());
                }
            }
            if (extras.isEmpty()) {
                return;
            }
            // Free codes for the first slot, in order: 1 to 31, 127, the five unnamed high codes,
            // then named high codes not already taken, whose WinAnsi glyph the Differences entry
            // overrides. Code 0 and untaken codes 32 to 126 are never reused here. With no high
            // code taken this gives 160 codes.
            List<Integer> free = new ArrayList<>();
            for (int c = 1; c < 32; c++) {
                free.add(c);
            }
            free.add(127);
            for (int c = 128; c < 256; c++) {
                if (WIN_ANSI[c] == null) {
                    free.add(c);
                }
            }
            for (int c = 128; c < 256; c++) {
                if (WIN_ANSI[c] != null && !taken[c]) {
                    free.add(c);
                }
            }
            Slot slot = first;
            int slotIndex = 0;
            int next = 0;
            for (Integer cp : extras) {
                // Once the first slot's free codes run out, each further slot offers all codes 1
                // to 255; for example the 161st extra opens slot 1 at code 1.
                if (next >= free.size()) {
                    slot = new Slot();
                    slots.add(slot);
                    slotIndex++;
                    free.clear();
                    for (int c = 1; c < 256; c++) {
                        free.add(c);
                    }
                    next = 0;
                }
                Integer code = free.get(next++);
                // Extras are always recorded as differences, even on control codes that have no
                // base glyph at all.
                slot.add(code, cp, codePoints.get(cp), true);
                place.put(cp, new int[]{slotIndex, code});
            }
        }
    }

    /**
     * Package visible lists, filled by addPage and addImage in insertion order; toBytes writes
     * them in that order.
     */
    final List<PdfPage> pages = new ArrayList<>();
    final List<PdfImage> images = new ArrayList<>();
    /**
     * Sorted set handed out only as a copy by getMissingCharacters; this class only reads it.
     */
    final Set<Integer> missing = new TreeSet<>();

    private String title;
    private String author;
    private String subject;
    private String creator;
    /**
     * Setting null leaves Producer out of the info dictionary.
     */
    private String producer = "CrushUtils PDF";
    private OffsetDateTime created;
    /**
     * Affects only page content streams; ToUnicode CMaps are always written with FlateDecode.
     */
    private boolean compress = true;

    public void setInfo(String title, String author, String subject, String creator, OffsetDateTime created) {
        this.title = title;
        this.author = author;
        this.subject = subject;
        this.creator = creator;
        this.created = created;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    /** Turns compression of the page content streams on or off. */
    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public PdfPage addPage(PdfPage.Size size) {
        return addPage(size.width, size.height);
    }

    public PdfPage addPage(float width, float height) {
        // The negated comparisons also reject NaN, which would pass a plain width <= 0 test.
        if (!(width > 0) || !(height > 0)) {
            throw new IllegalArgumentException("page size must be above zero");
        }
        PdfPage page = new PdfPage(this, width, height);
        pages.add(page);
        return page;
    }

    public int getPageCount() {
        return pages.size();
    }

    /** Reads an image and adds it to the document. */
    public PdfImage addImage(byte[] bytes) {
        // Every added image is written as an XObject and listed in the shared resources, whether
        // or not any page draws it.
        PdfImage image = PdfImage.read(bytes);
        images.add(image);
        return image;
    }

    /** The Unicode code points that could not be shown. */
    public Set<Integer> getMissingCharacters() {
        // A sorted copy wrapped read only, so later changes to missing never show through a set
        // already returned.
        return Collections.unmodifiableSet(new TreeSet<>(missing));
    }

    public void write(OutputStream out) throws IOException {
        // The whole file is built in memory by toBytes before any byte reaches the stream.
        out.write(toBytes());
    }

    public byte[] toBytes() {
        // A page tree with no kids would be written otherwise.
        if (pages.isEmpty()) {
            throw new IllegalStateException("a PDF needs at least one page");
        }
        // 1. All fonts that are shown, with every glyph used across the document.
        TreeMap<PdfStandardFont, FontUse> uses = new TreeMap<>();
        for (PdfPage page : pages) {
            for (PdfCanvas.Op op : page.canvas().ops) {
                if (!(op instanceof PdfCanvas.TextOp t)) {
                    continue;
                }
                FontUse use = uses.get(t.font);
                if (use == null) {
                    use = new FontUse(t.font);
                    uses.put(t.font, use);
                }
                // codePoints and glyphs are read as parallel arrays of equal length.
                for (int x = 0; x < t.codePoints.length; x++) {
                    use.codePoints.put(t.codePoints[x], t.glyphs[x]);
                }
            }
        }
        for (FontUse use : uses.values()) {
            // Slots must exist before numbering, since each slot gets its own font and ToUnicode
            // objects.
            use.buildSlots();
        }

        PdfWriter w = new PdfWriter();

        // 2. Reserve all object numbers up front.
        int catalog = w.alloc();
        int pagesNumber = w.alloc();
        int resources = w.alloc();
        int fontCounter = 1;
        for (FontUse use : uses.values()) {
            use.descriptorNumber = w.alloc();
            for (Slot slot : use.slots) {
                // Resource names count across all fonts and slots, so a second slot of one font
                // gets the next number, such as F2.
                slot.resourceName = "F" + (fontCounter++);
                slot.objectNumber = w.alloc();
                slot.toUnicodeNumber = w.alloc();
            }
        }
        Map<PdfImage, int[]> imageNumbers = new IdentityHashMap<>();
        for (int x = 0; x < images.size(); x++) {
            PdfImage img = images.get(x);
            int number = w.alloc();
            // 0 stands for no mask; writeImage tests maskNumber > 0.
            int mask = img.alpha != null ? w.alloc() : 0;
            // Holds {Im resource index starting at 1, image object number, mask object number}.
            // Identity keys keep two equal images as separate XObjects.
            imageNumbers.put(img, new int[]{x + 1, number, mask});
        }
        int[] pageNumbers = new int[pages.size()];
        int[] contentNumbers = new int[pages.size()];
        int[][] linkNumbers = new int[pages.size()][];
        for (int p = 0; p < pages.size(); p++) {
            pageNumbers[p] = w.alloc();
            contentNumbers[p] = w.alloc();
            List<PdfCanvas.Link> links = pages.get(p).canvas().links;
            linkNumbers[p] = new int[links.size()];
            for (int l = 0; l < links.size(); l++) {
                linkNumbers[p][l] = w.alloc();
            }
        }
        int info = w.alloc();

        // 3. Fill the objects.
        w.put(catalog, "<< /Type /Catalog /Pages " + pagesNumber + " 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pageNumbers.length; p++) {
            if (p > 0) {
                kids.append(' ');
            }
            kids.append(pageNumbers[p]).append(" 0 R");
        }
        w.put(pagesNumber, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");

        // One resource dictionary is shared by every page, so every font slot and image is
        // available on each page.
        StringBuilder res = new StringBuilder("<< /ProcSet [/PDF /Text /ImageB /ImageC]");
        if (!uses.isEmpty()) {
            res.append(" /Font <<");
            for (FontUse use : uses.values()) {
                for (Slot slot : use.slots) {
                    res.append(" /").append(slot.resourceName).append(' ').append(slot.objectNumber).append(" 0 R");
                }
            }
            res.append(" >>");
        }
        if (!images.isEmpty()) {
            res.append(" /XObject <<");
            for (PdfImage img : images) {
                int[] n = imageNumbers.get(img);
                res.append(" /Im").append(n[0]).append(' ').append(n[1]).append(" 0 R");
            }
            res.append(" >>");
        }
        res.append(" >>");
        w.put(resources, res.toString());

        for (FontUse use : uses.values()) {
            writeDescriptor(w, use);
            for (Slot slot : use.slots) {
                writeFont(w, use, slot);
            }
        }
        for (PdfImage img : images) {
            int[] n = imageNumbers.get(img);
            writeImage(w, img, n[1], n[2]);
        }

        for (int p = 0; p < pages.size(); p++) {
            PdfPage page = pages.get(p);
            StringBuilder dict = new StringBuilder();
            // The MediaBox comes straight from the page size; all drawing below is flipped from
            // top down canvas coordinates using this height.
            dict.append("<< /Type /Page /Parent ").append(pagesNumber).append(" 0 R")
                    .append(" /MediaBox [0 0 ").append(PdfWriter.num(page.width)).append(' ')
                    .append(PdfWriter.num(page.height)).append("]")
                    .append(" /Resources ").append(resources).append(" 0 R")
                    .append(" /Contents ").append(contentNumbers[p]).append(" 0 R");
            if (linkNumbers[p].length > 0) {
                dict.append(" /Annots [");
                for (int l = 0; l < linkNumbers[p].length; l++) {
                    if (l > 0) {
                        dict.append(' ');
                    }
                    dict.append(linkNumbers[p][l]).append(" 0 R");
                }
                dict.append(']');
            }
            dict.append(" >>");
            w.put(pageNumbers[p], dict.toString());

            byte[] content = PdfWriter.ascii(content(page, uses, imageNumbers));
            // The content stream gets no extra dictionary entries; the filter is omitted when
            // compression is off.
            w.putStream(contentNumbers[p], "", content, compress ? "FlateDecode" : null);

            List<PdfCanvas.Link> links = page.canvas().links;
            for (int l = 0; l < links.size(); l++) {
                PdfCanvas.Link link = links.get(l);
                float x1 = link.x;
                // Canvas y runs down from the top of the rectangle; for example height 842, y 100
                // and h 20 give a rectangle from 722 to 742.
                float y1 = page.height - link.y - link.h;
                w.put(linkNumbers[p][l],
                        "<< /Type /Annot /Subtype /Link /Rect [" + PdfWriter.num(x1) + ' ' + PdfWriter.num(y1) + ' '
                                + PdfWriter.num(x1 + link.w) + ' ' + PdfWriter.num(y1 + link.h) + "]"
                                + " /Border [0 0 0] /F 4"
                                + " /A << /Type /Action /S /URI /URI " + PdfWriter.uri(link.url)
                                + " >> >>");
            }
        }

        StringBuilder inf = new StringBuilder("<<");
        if (title != null) {
            inf.append(" /Title ").append(PdfWriter.textString(title));
        }
        if (author != null) {
            inf.append(" /Author ").append(PdfWriter.textString(author));
        }
        if (subject != null) {
            inf.append(" /Subject ").append(PdfWriter.textString(subject));
        }
        if (creator != null) {
            inf.append(" /Creator ").append(PdfWriter.textString(creator));
        }
        if (producer != null) {
            inf.append(" /Producer ").append(PdfWriter.textString(producer));
        }
        if (created != null) {
            // The same timestamp is used for both creation and modification date.
            String d = pdfDate(created);
            inf.append(" /CreationDate ").append(d).append(" /ModDate ").append(d);
        }
        inf.append(" >>");
        w.put(info, inf.toString());

        // finish needs the catalog and info numbers for the trailer.
        return w.finish(catalog, info);
    }

    private static String content(PdfPage page, Map<PdfStandardFont, FontUse> uses,
                                  Map<PdfImage, int[]> imageNumbers) {
        StringBuilder cs = new StringBuilder();
        // Canvas y grows downward, PDF y upward, so every y below becomes h minus y.
        float h = page.height;
        for (PdfCanvas.Op op : page.canvas().ops) {
            if (op instanceof PdfCanvas.TextOp t) {
                FontUse use = uses.get(t.font);
                cs.append("BT\n");
                cs.append(PdfWriter.rgb(t.color)).append(" rg\n");
                float px = t.x;
                float py = h - t.y;
                if (t.angle == 0) {
                    cs.append("1 0 0 1 ").append(PdfWriter.num(px)).append(' ').append(PdfWriter.num(py)).append(" Tm\n");
                } else {
                    double a = Math.toRadians(t.angle);
                    double cos = Math.cos(a);
                    double sin = Math.sin(a);
                    cs.append(PdfWriter.num(cos)).append(' ').append(PdfWriter.num(sin)).append(' ')
                            .append(PdfWriter.num(-sin)).append(' ').append(PdfWriter.num(cos)).append(' ')
                            .append(PdfWriter.num(px)).append(' ').append(PdfWriter.num(py)).append(" Tm\n");
                }
                // -1 matches no slot, so a Tf is always emitted before the first glyph of each
                // text op.
                int current = -1;
                StringBuilder hex = new StringBuilder();
                for (int x = 0; x < t.codePoints.length; x++) {
                    int[] sc = use.place.get(t.codePoints[x]);
                    // Switching slots flushes the pending hex string first, because Tj draws with
                    // the font that was current when it runs.
                    if (sc[0] != current) {
                        if (hex.length() > 0) {
                            cs.append('<').append(hex).append("> Tj\n");
                            hex.setLength(0);
                        }
                        cs.append('/').append(use.slots.get(sc[0]).resourceName)
                                .append(' ').append(PdfWriter.num(t.size)).append(" Tf\n");
                        current = sc[0];
                    }
                    // Each code becomes two uppercase hex digits; for example code 233 becomes E9.
                    hex.append(Character.toUpperCase(Character.forDigit((sc[1] >> 4) & 0xf, 16)))
                            .append(Character.toUpperCase(Character.forDigit(sc[1] & 0xf, 16)));
                }
                if (hex.length() > 0) {
                    cs.append('<').append(hex).append("> Tj\n");
                }
                cs.append("ET\n");
            } else if (op instanceof PdfCanvas.RectOp r) {
                // The rectangle's bottom edge becomes h - y - height; for example h 842, y 10 and
                // height 50 give 782.
                String box = PdfWriter.num(r.x) + ' ' + PdfWriter.num(h - r.y - r.h) + ' ' + PdfWriter.num(r.w) + ' '
                        + PdfWriter.num(r.h) + " re";
                if (r.fill) {
                    cs.append(PdfWriter.rgb(r.color)).append(" rg ").append(box).append(" f\n");
                } else {
                    cs.append(PdfWriter.num(r.lineWidth)).append(" w ").append(PdfWriter.rgb(r.color)).append(" RG ").append(box).append(" S\n");
                }
            } else if (op instanceof PdfCanvas.LineOp l) {
                cs.append(PdfWriter.num(l.lineWidth)).append(" w ").append(PdfWriter.rgb(l.color)).append(" RG ")
                        .append(PdfWriter.num(l.x1)).append(' ').append(PdfWriter.num(h - l.y1)).append(" m ")
                        .append(PdfWriter.num(l.x2)).append(' ').append(PdfWriter.num(h - l.y2)).append(" l S\n");
            } else if (op instanceof PdfCanvas.PathOp p) {
                if (p.fill) {
                    cs.append(PdfWriter.rgb(p.color)).append(" rg ");
                } else {
                    // Stroked paths use round line joins; filled paths are closed with h before
                    // filling.
                    cs.append(PdfWriter.num(p.lineWidth)).append(" w 1 j ").append(PdfWriter.rgb(p.color)).append(" RG ");
                }
                for (int x = 0; x < p.xs.length; x++) {
                    cs.append(PdfWriter.num(p.xs[x])).append(' ').append(PdfWriter.num(h - p.ys[x]))
                            .append(x == 0 ? " m " : " l ");
                }
                cs.append(p.fill ? "h f\n" : "S\n");
            } else if (op instanceof PdfCanvas.ImageOp i) {
                int[] n = imageNumbers.get(i.image);
                // q and Q keep the cm scaling from leaking into later ops; cm stretches the unit
                // image square to w by h with its bottom left at the flipped y.
                cs.append("q ").append(PdfWriter.num(i.w)).append(" 0 0 ").append(PdfWriter.num(i.h)).append(' ')
                        .append(PdfWriter.num(i.x)).append(' ').append(PdfWriter.num(h - i.y - i.h)).append(" cm /Im")
                        .append(n[0]).append(" Do Q\n");
            }
        }
        return cs.toString();
    }

    private static void writeDescriptor(PdfWriter w, FontUse use) {
        int[] m = StandardFontMetrics.METRICS[use.font.ordinal()];
        String name = use.font.postScriptName();
        // Font flags: 32 always, further bits from the metrics and the font name.
        int flags = 32;
        // Flag bits: 1 when m[9] is 1, 2 for names starting with Times or Courier, and 64 when the
        // italic angle m[4] is not zero.
        if (m[9] == 1) {
            flags |= 1;
        }
        if (name.startsWith("Times") || name.startsWith("Courier")) {
            flags |= 2;
        }
        if (m[4] != 0) {
            flags |= 64;
        }
        w.put(use.descriptorNumber,
                "<< /Type /FontDescriptor /FontName /" + name + " /Flags " + flags
                        + " /FontBBox [" + m[5] + ' ' + m[6] + ' ' + m[7] + ' ' + m[8] + "]"
                        + " /ItalicAngle " + m[4] + " /Ascent " + m[0] + " /Descent " + m[1]
                        + " /CapHeight " + m[2] + " /XHeight " + m[3]
                        + " /StemV " + m[10] + " >>");
    }

    private static void writeFont(PdfWriter w, FontUse use, Slot slot) {
        StringBuilder d = new StringBuilder("<< /Type /Font /Subtype /Type1 /BaseFont /")
                .append(use.font.postScriptName());
        // firstKey assumes the slot has at least one code, which buildSlots gives every slot it
        // keeps.
        int first = slot.codeToCodePoint.firstKey();
        int last = slot.codeToCodePoint.lastKey();
        d.append(" /FirstChar ").append(first).append(" /LastChar ").append(last).append(" /Widths [");
        // One width for every code from first to last, with 0 for gaps; for example codes 32 and
        // 65 give 34 widths.
        for (int code = first; code <= last; code++) {
            Integer glyph = slot.codeToGlyph.get(code);
            d.append(code == first ? "" : " ").append(glyph == null ? 0 : use.font.glyphWidth(glyph));
        }
        d.append("] /FontDescriptor ").append(use.descriptorNumber).append(" 0 R");
        // A slot using only matching WinAnsi codes can name the standard encoding directly.
        if (slot.differences.isEmpty()) {
            d.append(" /Encoding /WinAnsiEncoding");
        } else {
            d.append(" /Encoding << /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [");
            // -2 ensures the first code is always written, since no code equals -1. Runs of
            // consecutive codes share one start number; for example codes 1, 2 and 5 give "1 /a /b
            // 5 /c".
            int previous = -2;
            for (Map.Entry<Integer, Integer> e : slot.differences.entrySet()) {
                int code = e.getKey();
                if (code != previous + 1) {
                    d.append(' ').append(code);
                }
                d.append(" /").append(PdfStandardFont.glyphName(e.getValue()));
                previous = code;
            }
            d.append(" ] >>");
        }
        d.append(" /ToUnicode ").append(slot.toUnicodeNumber).append(" 0 R >>");
        w.put(slot.objectNumber, d.toString());

        // ToUnicode CMap, so the text can be searched and copied.
        StringBuilder cmap = new StringBuilder();
        cmap.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n");
        cmap.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
        cmap.append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n");
        // All codes are one byte wide, so the codespace range is 00 to FF.
        cmap.append("1 begincodespacerange\n<00> <FF>\nendcodespacerange\n");
        List<int[]> pairs = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : slot.codeToCodePoint.entrySet()) {
            pairs.add(new int[]{e.getKey(), e.getValue()});
        }
        // Entries go out in bfchar blocks of at most 100 each.
        for (int start = 0; start < pairs.size(); start += 100) {
            int end = Math.min(pairs.size(), start + 100);
            cmap.append(end - start).append(" beginbfchar\n");
            for (int x = start; x < end; x++) {
                int code = pairs.get(x)[0];
                // Character.toChars yields a surrogate pair above U+FFFF, so such a character maps
                // to four UTF-16BE bytes.
                String uni = new String(Character.toChars(pairs.get(x)[1]));
                cmap.append('<').append(PdfWriter.hex(new byte[]{(byte) code})).append("> <")
                        .append(PdfWriter.hex(uni.getBytes(StandardCharsets.UTF_16BE))).append(">\n");
            }
            cmap.append("endbfchar\n");
        }
        cmap.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        w.putStream(slot.toUnicodeNumber, "", PdfWriter.ascii(cmap.toString()), "FlateDecode");
    }

    private static void writeImage(PdfWriter w, PdfImage img, int number, int maskNumber) {
        StringBuilder d = new StringBuilder("/Type /XObject /Subtype /Image")
                .append(" /Width ").append(img.width).append(" /Height ").append(img.height)
                .append(" /ColorSpace /").append(img.colorSpace)
                .append(" /BitsPerComponent 8");
        if (img.invertCmyk) {
            // The Decode array inverts all four CMYK components when the image is flagged.
            d.append(" /Decode [1 0 1 0 1 0 1 0]");
        }
        if (maskNumber > 0) {
            d.append(" /SMask ").append(maskNumber).append(" 0 R");
        }
        w.putStream(number, d.toString(), img.data, img.jpeg ? "DCTDecode" : "FlateDecode");
        // The soft mask is a grayscale image of the same size, built from img.alpha.
        if (maskNumber > 0) {
            w.putStream(maskNumber, "/Type /XObject /Subtype /Image"
                    + " /Width " + img.width + " /Height " + img.height
                    + " /ColorSpace /DeviceGray /BitsPerComponent 8", img.alpha, "FlateDecode");
        }
    }

    static String pdfDate(OffsetDateTime t) {
        // The offset is taken in whole minutes; for example -03:30 gives -210, then sign '-' and
        // "03'30'".
        int offset = t.getOffset().getTotalSeconds() / 60;
        char sign = offset < 0 ? '-' : '+';
        offset = Math.abs(offset);
        return String.format(Locale.ROOT, "(D:%04d%02d%02d%02d%02d%02d%c%02d'%02d')",
                t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(),
                t.getSecond(), sign, offset / 60, offset % 60);
    }
}
