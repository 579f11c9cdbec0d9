/*
 * Holds PDF objects as serialized byte arrays indexed by object number and assembles the final
 * file. alloc reserves a number, put or putStream fills it, and finish must come last. finish
 * writes every object in number order and records each byte offset. It then emits the cross
 * reference table and a trailer that points at the given root and info objects. The static helpers
 * format numbers, colors, strings, URIs and hex, so object bodies stay single-byte text for ascii
 * to encode.
 */
package com.branevik.utils.pdf;

import com.branevik.utils.fips.Fips;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Low level object store and serializer. Objects are addressed by number and
 * may be reserved before their content exists; the finished file is written
 * with a classic cross reference table and a file ID.
 */
final class PdfWriter {

    /**
     * Index x holds object number x + 1; null marks a slot that has been reserved but not yet
     * written.
     */
    private final List<byte[]> objects = new ArrayList<>();

    /** Allocate the next object number, with nothing written yet. */
    int alloc() {
        objects.add(null);
        // Numbers start at 1 because object 0 is the free-list head in the cross reference table.
        return objects.size();
    }

    /** Write a non-stream object. */
    void put(int number, String value) {
        // Overwrites any earlier content; a number never returned by alloc makes List.set throw
        // IndexOutOfBoundsException.
        objects.set(number - 1, ascii(value));
    }

    /** Write a stream object, deflating its content when the filter is FlateDecode. */
    void putStream(int number, String dictEntries, byte[] data, String filter) {
        // Length must be the byte count after compression, so deflating comes before the
        // dictionary is built. Any other filter name is only written into the dictionary, and the
        // data passes through unchanged.
        byte[] body = "FlateDecode".equals(filter) ? deflate(data) : data;
        StringBuilder head = new StringBuilder("<<");
        if (dictEntries != null && !dictEntries.isEmpty())
            head.append(' ').append(dictEntries);
        if (filter != null)
            head.append(" /Filter /").append(filter);
        head.append(" /Length ").append(body.length).append(" >>\nstream\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + head.length() + 16);
        out.writeBytes(ascii(head.toString()));
        out.writeBytes(body);
        out.writeBytes(ascii("\nendstream"));
        objects.set(number - 1, out.toByteArray());
    }

    /**
     * Throws if any allocated number was never written, because every object needs a real offset
     * in the table.
     */
    byte[] finish(int root, int info) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ascii("%PDF-1.7\n"));
        // A comment line of four bytes above 0x7F follows the version line, marking the file as
        // binary for readers and transfer tools.
        out.write('%');
        out.write(0xE2);
        out.write(0xE3);
        out.write(0xCF);
        out.write(0xD3);
        out.write('\n');

        long[] offsets = new long[objects.size()];
        for (int x = 0; x < objects.size(); x++) {
            byte[] body = objects.get(x);
            if (body == null)
                throw new IllegalStateException("object " + (x + 1) + " was reserved but never written");
            // The offset is taken before the "n 0 obj" header because each cross reference entry
            // points at the start of its object.
            offsets[x] = out.size();
            out.writeBytes(ascii((x + 1) + " 0 obj\n"));
            out.writeBytes(body);
            out.writeBytes(ascii("\nendobj\n"));
        }

        // The file ID is a digest of everything written so far.
        byte[] id = md5(out.toByteArray());

        // startxref must name this offset, where the xref keyword begins.
        long xref = out.size();
        StringBuilder sb = new StringBuilder();
        sb.append("xref\n0 ").append(objects.size() + 1).append('\n');
        // Each entry is exactly 20 bytes: a ten-digit offset, a five-digit generation, a type
        // letter and a two-byte ending. This entry for object 0 is why Size is the object count
        // plus one.
        sb.append("0000000000 65535 f \n");
        for (int x = 0; x < offsets.length; x++) {
            String o = Long.toString(offsets[x]);
            // Left-pads with zeros, e.g. offset 1234 becomes 0000001234.
            for (int p = o.length(); p < 10; p++)
                sb.append('0');
            sb.append(o).append(" 00000 n \n");
        }
        String hexId = hex(id);
        // Both ID entries carry the same digest of the bytes written before the table.
        sb.append("trailer\n<< /Size ").append(objects.size() + 1)
          .append(" /Root ").append(root).append(" 0 R")
          .append(" /Info ").append(info).append(" 0 R")
          .append(" /ID [<").append(hexId).append("> <").append(hexId).append(">] >>\n");
        sb.append("startxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(ascii(sb.toString()));
        return out.toByteArray();
    }

    // --- serialization helpers ------------------------------------------

    /** A number with at most three decimals and no exponent. */
    static String num(double v) {
        // Rounds to thousandths and prints without an exponent, e.g. 1.5 gives 1.5 and 0.05 gives
        // 0.05. -0.0004 rounds to 0 and prints 0 without a minus sign; NaN and infinities also
        // become 0.
        if (Double.isNaN(v) || Double.isInfinite(v))
            return "0";
        long scaled = Math.round(v * 1000);
        if (scaled == 0)
            return "0";
        StringBuilder sb = new StringBuilder();
        if (scaled < 0) {
            sb.append('-');
            scaled = -scaled;
        }
        sb.append(scaled / 1000);
        long frac = scaled % 1000;
        if (frac != 0) {
            // Adding 1000 and dropping the first digit pads the fraction to three digits, e.g. 50
            // becomes 050; trailing zeros are then cut, leaving 05.
            String f = Long.toString(frac + 1000).substring(1);
            while (f.endsWith("0"))
                f = f.substring(0, f.length() - 1);
            sb.append('.').append(f);
        }
        return sb.toString();
    }

    /** An RGB triple as PDF components. */
    static String rgb(int rgb) {
        // Divides each 8-bit channel by 255, e.g. 0xFF8000 gives 1 0.502 0.
        return num(((rgb >> 16) & 0xFF) / 255.0) + " " + num(((rgb >> 8) & 0xFF) / 255.0) + " "
                + num((rgb & 0xFF) / 255.0);
    }

    /**
     * A text string. Printable ASCII goes through as a literal; anything
     * else becomes a UTF-16 hex string with a byte order mark.
     */
    static String textString(String s) {
        // Any char outside 0x20 to 0x7E, a newline included, sends the whole string to the hex
        // form.
        boolean ascii = true;
        for (int x = 0; x < s.length() && ascii; x++) {
            char c = s.charAt(x);
            if (c < 0x20 || c > 0x7E)
                ascii = false;
        }
        if (ascii)
            return literal(s);
        StringBuilder sb = new StringBuilder("<FEFF");
        for (int x = 0; x < s.length(); x++)
            sb.append(Integer.toHexString(0x10000 | s.charAt(x)).substring(1).toUpperCase());
        return sb.append('>').toString();
    }

    /** An escaped literal string; characters outside printable ASCII become '?'. */
    static String literal(String s) {
        StringBuilder sb = new StringBuilder("(");
        for (int x = 0; x < s.length(); x++) {
            char c = s.charAt(x);
            // Parentheses and backslash are escaped so the string's delimiters stay balanced, e.g.
            // a(b) becomes (a\(b\)).
            if (c == '(' || c == ')' || c == '\\')
                sb.append('\\').append(c);
            else if (c >= 0x20 && c <= 0x7E)
                sb.append(c);
            else
                sb.append('?');
        }
        return sb.append(')').toString();
    }

    /** A URI: UTF-8 bytes outside printable ASCII percent-encoded, as a literal string. */
    static String uri(String url) {
        StringBuilder sb = new StringBuilder();
        byte[] b = url.getBytes(StandardCharsets.UTF_8);
        for (int x = 0; x < b.length; x++) {
            int c = b[x] & 0xFF;
            // Space, control bytes and every byte of a multi-byte UTF-8 sequence are
            // percent-encoded, e.g. é becomes %C3%A9. The result is pure ASCII, so literal only
            // has to escape parentheses and backslashes.
            if (c <= 0x20 || c >= 0x7F)
                sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
            else
                sb.append((char) c);
        }
        return literal(sb.toString());
    }

    static byte[] deflate(byte[] data) {
        // finished() turns true only after all input is flushed, so the loop collects output in 8
        // KB chunks. end() in finally releases the deflater's native memory even when deflating
        // fails.
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            d.setInput(data);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
            byte[] buf = new byte[8192];
            while (!d.finished()) {
                int n = d.deflate(buf);
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            d.end();
        }
    }

    static byte[] ascii(String s) {
        // ISO-8859-1 maps each char up to 0xFF to a single byte, matching the single-byte text the
        // helpers produce.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int x = 0; x < b.length; x++) {
            // Two lowercase digits per byte, high nibble first; the result is uppercased at the
            // end.
            sb.append(Character.forDigit((b[x] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b[x] & 0xf, 16));
        }
        return sb.toString().toUpperCase();
    }

    private static byte[] md5(byte[] data) {
        byte[] d = Fips.ownChecksum().digest(data);
        // Fits the digest to 16 bytes: a longer digest is truncated and a shorter one is padded
        // with zeros.
        return d.length == 16 ? d : Arrays.copyOf(d, 16);
    }
}
