/*
 * Turns journal records into bytes and back, and maps UTC days to the day files that hold them.
 * Writing goes through encodeBody, which validates and sizes every string before allocating
 * anything and leaves the caller to prepend the sequence and time. Reading goes through
 * decodePayload, which rebuilds a Journal.Entry and rejects any payload whose lengths, counts or
 * text do not add up. dayOf, yyyy, yyyyMMdd and dayFile build a day file's path, and list with
 * parseDayFileName recover the day from paths on disk, accepting only names that dayFile could
 * have produced.
 */
package com.branevik.as2core.store;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Encoding of the journal: the file layout and the payload codec. Pure functions over
 * {@link Journal.Entry}; no I/O beyond enumerating the journal tree.
 * <p>
 * <b>Layout.</b> {@code <root>/<yyyy>/<YYYYMMDD>.j2}. A file starts with a 5-byte header — the
 * ASCII magic {@code AS2J} plus a one-byte version.
 * <p>
 * <b>Payload.</b> {@code sequence(u64)|time(u64)|type(str)|key(str)|fieldCount(u16)|fields},
 * each field a {@code name(str)|value(str)} pair. A string is a {@code u16} byte length and its
 * UTF-8 bytes; a field count over 65535 is unrepresentable. Fields are carried in
 * {@link LinkedHashMap} order and a duplicate name is rejected on read.
 * <p>
 * <b>Bounds.</b> {@code maxRecordBytes} caps a whole record; the writer refuses a larger one.
 */
final class JournalFormat {

    /** The file's magic bytes: "AS2J". */
    static final byte[] MAGIC = {'A', 'S', '2', 'J'};
    /** The only version a file may carry. */
    static final int VERSION = 1;
    /** The file header: the magic plus the version byte. */
    static final int FILE_HEADER = MAGIC.length + 1;
    /** A frame's preamble: the payload length and its checksum. */
    static final int FRAME_HEADER = 8;
    /** The smallest payload that could hold an empty record — sequence, time, the two empty strings' length prefixes and the field count. */
    static final int MIN_PAYLOAD = 8 + 8 + 2 + 2 + 2;
    /** The largest string the {@code u16} length prefix can name. */
    static final int MAX_STRING = 0xffff;
    /** The most fields one record may carry. */
    static final int MAX_FIELDS = 0xffff;
    /** Milliseconds in a UTC day. */
    static final long DAY_MILLIS = 86_400_000L;
    /** The journal's directory under the spool root. */
    static final String JOURNAL_DIR = "journal";
    /** The suffix of a day file. */
    static final String SUFFIX = ".j2";

    /**
     * No instances: every member is static.
     */
    private JournalFormat() {
    }

    /** A day file found on disk, with the UTC day its name carries. */
    record DayFile(LocalDate day, Path path) { }

    /** The UTC day containing the given epoch millisecond. */
    static LocalDate dayOf(long millis) {
        // floorDiv rounds toward negative infinity, so a moment before the epoch lands on the
        // previous day: -1 ms gives epoch day -1, where plain division would give day 0.
        return LocalDate.ofEpochDay(Math.floorDiv(millis, DAY_MILLIS));
    }

    /** {@code YYYYMMDD} for the day, the file's base name. */
    static String yyyyMMdd(LocalDate day) {
        // Each part is zero-padded to its width, so year 987, month 3, day 7 becomes "09870307";
        // the fixed width is what lets parseDayFileName cut the name at offsets 4 and 6.
        return pad(day.getYear(), 4) + pad(day.getMonthValue(), 2) + pad(day.getDayOfMonth(), 2);
    }

    /** {@code YYYY} for the day, the day file's directory. */
    static String yyyy(LocalDate day) {
        return pad(day.getYear(), 4);
    }

    /**
     * Left-pads with zeros to at least width digits; a longer value is kept whole, never
     * truncated, and a negative field is refused rather than padded around its minus sign.
     */
    private static String pad(int v, int width) {
        if (v < 0) {
            throw new IllegalArgumentException("negative date field: " + v);
        }
        StringBuilder sb = new StringBuilder(Integer.toString(v));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** {@code <root>/<yyyy>/<YYYYMMDD>.j2}, the day's file. */
    static Path dayFile(Path journalDir, LocalDate day) {
        // Year directory first, then the day name plus ".j2", which is the shape list accepts
        // back.
        return journalDir.resolve(yyyy(day)).resolve(yyyyMMdd(day) + SUFFIX);
    }

    /**
     * Every day file under the journal directory, oldest first. Only names whose year directory
     * and base name agree form a day, so a stray file is ignored. A missing directory is an empty
     * journal.
     */
    static List<DayFile> list(Path journalDir) throws IOException {
        List<DayFile> out = new ArrayList<>();
        // Checked before opening a stream, which would otherwise throw for an absent directory.
        if (!Files.isDirectory(journalDir)) {
            return out;
        }
        try (DirectoryStream<Path> years = Files.newDirectoryStream(journalDir)) {
            for (Path y : years) {
                String yn = y.getFileName().toString();
                // Only four-digit names that are directories are searched; anything else at the
                // top level is skipped without error.
                if (!isDigits(yn, 4) || !Files.isDirectory(y)) {
                    continue;
                }
                try (DirectoryStream<Path> files = Files.newDirectoryStream(y)) {
                    for (Path f : files) {
                        // Passing the year directory's name makes a file filed under the wrong
                        // year come back null.
                        LocalDate d = parseDayFileName(f.getFileName().toString(), yn);
                        if (d != null && Files.isRegularFile(f)) {
                            out.add(new DayFile(d, f));
                        }
                    }
                }
            }
        }
        // Directory streams give no defined order, so this sort is what makes the result oldest
        // first; the day alone orders it, since it already includes the year.
        out.sort(java.util.Comparator.comparing(DayFile::day));
        return out;
    }

    /** Parses {@code YYYYMMDD.j2} whose year is {@code yearDir}, or {@code null}. */
    static LocalDate parseDayFileName(String name, String yearDir) {
        // A day file name is exactly 11 characters: 8 digits and the 3-character suffix.
        if (name.length() != 8 + SUFFIX.length() || !name.endsWith(SUFFIX)) {
            return null;
        }
        String digits = name.substring(0, 8);
        // startsWith on the year name ties the first four digits to the directory they sit in.
        if (!isDigits(digits, 8) || !digits.startsWith(yearDir)) {
            return null;
        }
        try {
            return LocalDate.of(Integer.parseInt(digits.substring(0, 4)),
                    Integer.parseInt(digits.substring(4, 6)), Integer.parseInt(digits.substring(6, 8)));
        } catch (java.time.DateTimeException e) {
            // The digits name a day that does not exist, such as month 13; it is not a day file.
            return null;
        }
    }

    private static boolean isDigits(String s, int len) {
        if (s.length() != len) {
            return false;
        }
        // Only ASCII '0' to '9' pass, so the later parseInt calls only ever see ASCII digits.
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** The five header bytes a new day file is stamped with. */
    static byte[] fileHeader() {
        byte[] h = new byte[FILE_HEADER];
        System.arraycopy(MAGIC, 0, h, 0, MAGIC.length);
        h[MAGIC.length] = (byte) VERSION;
        return h;
    }

    /**
     * A string's UTF-8 bytes. A string with no surrogate encodes byte for byte as UTF-8, exactly
     * as {@link String#getBytes} writes it. One that has any is checked instead: an unpaired
     * surrogate has no UTF-8 encoding, and {@code String.getBytes} would substitute a {@code '?'}
     * for it, quietly changing a record's content with no exception. The check runs only when a
     * surrogate is present, so the common case pays for one scan.
     */
    static byte[] utf8(String s, String what) {
        // One pass finds the first surrogate and stops; a string without any skips the strict
        // encoder.
        boolean surrogates = false;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isSurrogate(s.charAt(i))) {
                surrogates = true;
                break;
            }
        }
        if (surrogates) {
            // With REPORT, a lone high or low surrogate raises CharacterCodingException instead of
            // being replaced; a properly paired one encodes to the same four bytes getBytes would
            // produce.
            try {
                ByteBuffer bb = StandardCharsets.UTF_8.newEncoder()
                        .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                        .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                        .encode(CharBuffer.wrap(s));
                // The encoder's buffer can be larger than its content, so only the remaining bytes
                // are copied out.
                byte[] out = new byte[bb.remaining()];
                bb.get(out);
                return out;
            } catch (java.nio.charset.CharacterCodingException e) {
                throw new IllegalArgumentException(what + " contains an unpaired surrogate");
            }
        }
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Decodes UTF-8 bytes. Bytes confined to U+0000..U+007F decode as plain ASCII, bypassing the
     * charset decoder; anything else goes through a decoder that reports malformed input.
     */
    static String decodeUtf8(byte[] b, int off, int len) throws java.nio.charset.CharacterCodingException {
        // A signed Java byte below zero is 0x80 or above, which in UTF-8 only occurs inside a
        // multi-byte sequence; one such byte sends the whole string to the strict decoder.
        boolean ascii = true;
        for (int i = off; i < off + len; i++) {
            if (b[i] < 0) {
                ascii = false;
                break;
            }
        }
        if (ascii) {
            return new String(b, off, len, StandardCharsets.US_ASCII);
        }
        // An invalid sequence throws CharacterCodingException, which getString turns into a
        // MALFORMED failure.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b, off, len)).toString();
    }

    /**
     * Encodes the body of a record: {@code type(str)|key(str)|fieldCount(u16)|fields}, framed
     * identically to a payload; prepending {@code sequence(u64)|time(u64)} completes it.
     * <p>
     * String bytes are sized as each field is encoded, so the body allocates no more than its
     * true length. The total is bounded by {@code maxRecordBytes} while building, so a record
     * that is too large throws before the rest of it is encoded.
     */
    static byte[] encodeBody(String type, String key, Map<String, String> fields, int maxRecordBytes) {
        // Matches decodePayload, which treats a record without a type as malformed; the key may be
        // empty but not null.
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("record type must be non-empty");
        }
        if (key == null) {
            throw new IllegalArgumentException("record key must not be null");
        }
        // A null map encodes the same as an empty one, a field count of zero.
        int n = fields == null ? 0 : fields.size();
        if (n > MAX_FIELDS) {
            throw new IllegalArgumentException("more than " + MAX_FIELDS + " fields");
        }
        // Slots 0 and 1 hold the type and key; field k's name and value go to 2+2k and 3+2k, in
        // the map's iteration order.
        byte[][] parts = new byte[2 + 2 * n][];
        parts[0] = checkedString(type, "record type");
        parts[1] = checkedString(key, "record key");
        // The frame header, the 16 head bytes and the field count, plus each string's u16 length and its bytes.
        long total = FRAME_HEADER + 16L + 2L + parts[0].length + 2L + parts[1].length + 2L;
        int i = 2;
        if (fields != null) {
            for (var e : fields.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    throw new IllegalArgumentException("field names and values must not be null");
                }
                parts[i] = checkedString(e.getKey(), "field name");
                parts[i + 1] = checkedString(e.getValue(), "value of field " + e.getKey());
                // Each field adds its two u16 length prefixes, the 4, plus its name and value
                // bytes.
                total += 4L + parts[i].length + parts[i + 1].length;
                // Checked per field, so the builder stops as soon as the record outgrows the cap.
                if (total > maxRecordBytes) {
                    throw new IllegalArgumentException("record exceeds maxRecordBytes " + maxRecordBytes);
                }
                i += 2;
            }
        }
        // Repeated after the loop because a record with no fields never enters it. For type "ack",
        // an empty key and no fields, total is 8 + 16 + 2 + 3 + 2 + 0 + 2 = 33, so a cap of 32
        // rejects it.
        if (total > maxRecordBytes) {
            throw new IllegalArgumentException("record exceeds maxRecordBytes " + maxRecordBytes);
        }
        // total <= maxRecordBytes bounds the allocation by the caller's record limit.
        ByteBuffer out = ByteBuffer.allocate((int) (total - FRAME_HEADER - 16L));
        putString(out, parts[0]);
        putString(out, parts[1]);
        // The cast keeps the low 16 bits, so a count up to 65535 survives as the unsigned value
        // decodePayload reads back with & 0xffff; 65535 is written as 0xffff.
        out.putShort((short) n);
        for (int j = 2; j < parts.length; j++) {
            putString(out, parts[j]);
        }
        return out.array();
    }

    /** The UTF-8 bytes of a string that must fit the {@code u16} length prefix. */
    private static byte[] checkedString(String s, String what) {
        // A string of n characters encodes to at least n bytes, so this rejects a long one before
        // encoding it.
        if (s.length() > MAX_STRING) {
            throw new IllegalArgumentException(what + " is longer than " + MAX_STRING + " bytes");
        }
        byte[] b = utf8(s, what);
        // The second check catches text within the character limit whose UTF-8 form is longer,
        // such as 30000 three-byte characters making 90000 bytes.
        if (b.length > MAX_STRING) {
            throw new IllegalArgumentException(what + " is longer than " + MAX_STRING + " bytes");
        }
        return b;
    }

    private static void putString(ByteBuffer out, byte[] b) {
        out.putShort((short) b.length);
        out.put(b);
    }

    /**
     * Decodes a payload of {@code len} bytes. Every bound is checked rather than assumed, so an
     * internally impossible payload is rejected as malformed.
     */
    static Journal.Entry decodePayload(byte[] payload, int len) throws As2Exception {
        // 22 bytes is the floor; anything shorter cannot even reach the field count.
        if (len < MIN_PAYLOAD) {
            throw new As2Exception(Failure.MALFORMED, "journal payload too short: " + len);
        }
        // The wrap is limited to len, so bytes in the array beyond the payload are never read and
        // do not count as trailing.
        ByteBuffer bb = ByteBuffer.wrap(payload, 0, len);
        try {
            long seq = bb.getLong();
            long time = bb.getLong();
            // Sequence numbers are positive.
            if (seq <= 0) {
                throw new As2Exception(Failure.MALFORMED, "journal sequence number not positive");
            }
            String type = getString(bb);
            String key = getString(bb);
            if (type.isEmpty()) {
                throw new As2Exception(Failure.MALFORMED, "journal record without a type");
            }
            // Masking reads the count as unsigned, 0 to 65535.
            int n = bb.getShort() & 0xffff;
            Map<String, String> fields = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                String name = getString(bb);
                String value = getString(bb);
                // put returns the earlier value for a repeated name, and values are never null
                // here, so a non-null result means the name appeared twice.
                if (fields.put(name, value) != null) {
                    throw new As2Exception(Failure.MALFORMED, "duplicate journal field name");
                }
            }
            // Every byte must be consumed: a payload longer than its declared content is rejected
            // rather than ignored.
            if (bb.hasRemaining()) {
                throw new As2Exception(Failure.MALFORMED, "trailing bytes in journal payload");
            }
            return new Journal.Entry(seq, time, type, key, fields);
        } catch (BufferUnderflowException e) {
            // The count promised more strings than the bytes held.
            throw new As2Exception(Failure.MALFORMED, "journal payload truncated inside a field");
        }
    }

    private static String getString(ByteBuffer bb) throws As2Exception {
        // The length is unsigned, so a prefix of 0xffff means 65535 bytes, not -1.
        int l = bb.getShort() & 0xffff;
        // Checked here so a length past the end gets its own message instead of an underflow.
        if (l > bb.remaining()) {
            throw new As2Exception(Failure.MALFORMED, "journal string runs past the payload");
        }
        // Decode straight off the backing array, which a ByteBuffer.wrap always has, so the
        // string's bytes are not copied first.
        int off = bb.arrayOffset() + bb.position();
        // The position moves past the string before decoding, so the next read starts at the
        // following field.
        bb.position(bb.position() + l);
        try {
            return decodeUtf8(bb.array(), off, l);
        } catch (java.nio.charset.CharacterCodingException e) {
            throw new As2Exception(Failure.MALFORMED, "journal string is not valid UTF-8");
        }
    }

    /** An unsigned 32-bit big-endian value at {@code off}. */
    static long u32(byte[] b, int off) {
        // Each byte is widened to 0..255 as a long before shifting, so bytes FF FF FF FF yield
        // 4294967295 rather than -1.
        return ((b[off] & 0xFFL) << 24)
                | ((b[off + 1] & 0xFFL) << 16)
                | ((b[off + 2] & 0xFFL) << 8)
                | (b[off + 3] & 0xFFL);
    }
}
