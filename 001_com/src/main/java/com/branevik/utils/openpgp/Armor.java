package com.branevik.utils.openpgp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * OpenPGP ASCII armor (RFC 4880 section 6): base64 lines between BEGIN and END lines, with
 * header lines and a CRC-24 checksum, and the clear-signed text framework (section 7).
 */
public final class Armor {

    static final String EOF_TEXT = "unexpected end of file in armored stream.";
    private static final int PEEK = 60000;

    private Armor() {
    }

    /** An armor that cannot be decoded: bad base64, a bad checksum or a bad END line. */
    public static final class InvalidArmor extends PgpException {
        private static final long serialVersionUID = 1L;

        InvalidArmor(String message) {
            super(BAD_ARMOR, message);
        }
    }

    /** Binary OpenPGP starts with a byte whose top bit is set; text does not. */
    public static boolean isText(byte[] head, int n) {
        if (n <= 0) return false;
        for (int i = 0; i < n; i++) {
            int c = head[i] & 0xFF;
            if (c == 0) return false;
            if (i == 0 && (c & 0x80) != 0) return false;
        }
        return true;
    }

    public static boolean isArmored(byte[] head, int n) {
        return isText(head, n) && new String(head, 0, n, StandardCharsets.ISO_8859_1).contains("-----BEGIN PGP ");
    }

    public static boolean isArmored(BufferedInputStream b) throws IOException {
        return peekType(b) != null;
    }

    /** The type of the first armor block ("PGP MESSAGE", "PGP SIGNED MESSAGE", ...), null when
     *  none starts in the first bytes; the stream is rewound. */
    public static String peekType(BufferedInputStream b) throws IOException {
        b.mark(PEEK + 1024);
        try {
            int read = 0;
            while (read < PEEK) {
                byte[] l = line(b);
                if (l == null) return null;
                read += l.length;
                String type = beginType(text(l));
                if (type != null) return type;
            }
            return null;
        } finally {
            b.reset();
        }
    }

    /** The data of the first armor block. */
    public static InputStream decode(InputStream in) throws IOException {
        Decoder d = new Decoder(in instanceof BufferedInputStream ? in : new BufferedInputStream(in));
        if (!d.begin()) throw new PgpException(PgpException.NOT_OPENPGP, "no armor header found");
        return d;
    }

    /** The data of every armor block in the text, one after the other. */
    public static InputStream decodeAll(BufferedInputStream b) throws IOException {
        final Blocks blocks = decodeEachToEnd(b);
        if (!blocks.nextBlock()) throw new PgpException(PgpException.NOT_OPENPGP, "no armor header found");
        return new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            public int read(byte[] buf, int off, int len) throws IOException {
                while (true) {
                    int n = blocks.read(buf, off, len);
                    if (n >= 0 || !blocks.nextBlock()) return n;
                }
            }
        };
    }

    /** Key text as given, without a leading UTF-8 byte order mark. */
    public static InputStream keyText(BufferedInputStream b) throws IOException {
        b.mark(3);
        byte[] bom = b.readNBytes(3);
        if (!(bom.length == 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF)) b.reset();
        return b;
    }

    public static Blocks decodeEach(BufferedInputStream b) {
        return new Blocks(b);
    }

    public static Blocks decodeEachToEnd(BufferedInputStream b) {
        return new Blocks(b);
    }

    /** The armor blocks of a text, one at a time: nextBlock moves to the next, reads end at its END line. */
    public static final class Blocks extends InputStream {
        private final BufferedInputStream in;
        private Decoder current;

        Blocks(BufferedInputStream in) {
            this.in = in;
        }

        /** Skips what is left of the current block; false when no block follows. */
        public boolean nextBlock() throws IOException {
            if (current != null) current.skipRest();
            current = new Decoder(in);
            if (current.begin()) return true;
            current = null;
            return false;
        }

        public int read() throws IOException {
            return current == null ? -1 : current.read();
        }

        public int read(byte[] buf, int off, int len) throws IOException {
            return current == null ? -1 : current.read(buf, off, len);
        }
    }

    /** The armored text of data: header lines, 64 column base64, the checksum and the END line. */
    public static String armor(byte[] data, String type, String version) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (OutputStream o = encode(b, type, headers(version))) {
            o.write(data);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /** The header lines: a Version line when a version is given. */
    public static List<String> headers(String version) {
        List<String> l = new ArrayList<>();
        if (version != null && !version.isEmpty()) l.add("Version: " + version);
        return l;
    }

    /** An armoring stream; closing it writes the checksum and END line and closes out. */
    public static OutputStream encode(final OutputStream out, final String type, List<String> headers) throws IOException {
        StringBuilder h = new StringBuilder("-----BEGIN ").append(type).append("-----\n");
        for (String s : headers) h.append(s).append('\n');
        h.append('\n');
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        return new OutputStream() {
            private final byte[] pending = new byte[48];
            private int n;
            private int crc = CRC_INIT;
            private boolean closed;

            public void write(int b) throws IOException {
                crc = crc24(crc, b);
                pending[n++] = (byte) b;
                if (n == pending.length) flushLine();
            }

            private void flushLine() throws IOException {
                if (n == 0) return;
                byte[] chunk = new byte[n];
                System.arraycopy(pending, 0, chunk, 0, n);
                out.write(Base64.getEncoder().encode(chunk));
                out.write('\n');
                n = 0;
            }

            public void close() throws IOException {
                if (closed) return;
                closed = true;
                flushLine();
                byte[] c = {(byte) (crc >> 16), (byte) (crc >> 8), (byte) crc};
                out.write(("=" + Base64.getEncoder().encodeToString(c) + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.ISO_8859_1));
                out.close();
            }
        };
    }

    /** A clear-signed message: its text lines, dash-unescaped and without line ends, and the
     *  binary signature packets of the signature block. */
    public static final class ClearSigned {
        public final List<byte[]> lines = new ArrayList<>();
        public InputStream signatures;
    }

    public static ClearSigned readClearSigned(InputStream in) throws IOException {
        BufferedInputStream b = in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in);
        byte[] l;
        do {
            l = line(b);
            if (l == null) throw new PgpException(PgpException.NOT_OPENPGP, "no clear-signed message header found");
        } while (!"PGP SIGNED MESSAGE".equals(beginType(text(l))));
        // the Hash: headers, up to the blank line
        do {
            l = line(b);
            if (l == null) throw new EOFException(EOF_TEXT);
        } while (!text(l).trim().isEmpty());
        ClearSigned cs = new ClearSigned();
        while (true) {
            l = line(b);
            if (l == null) throw new EOFException(EOF_TEXT);
            if ("PGP SIGNATURE".equals(beginType(text(l)))) break;
            int end = l.length;
            if (end > 0 && l[end - 1] == '\n') end--;
            if (end > 0 && l[end - 1] == '\r') end--;
            int start = end >= 2 && l[0] == '-' && l[1] == ' ' ? 2 : 0;
            byte[] t = new byte[end - start];
            System.arraycopy(l, start, t, 0, t.length);
            cs.lines.add(t);
        }
        Decoder d = new Decoder(b);
        d.headers();
        cs.signatures = d;
        return cs;
    }

    // ---- decoding

    /** One armor block: begin() finds the BEGIN line and reads the headers, then reads give the data. */
    private static final class Decoder extends InputStream {
        private final InputStream in;
        private final StringBuilder chars = new StringBuilder();
        private byte[] buf = new byte[0];
        private int pos;
        private boolean done;
        private int crc = CRC_INIT;

        Decoder(InputStream in) {
            this.in = in;
        }

        boolean begin() throws IOException {
            byte[] l;
            do {
                l = line(in);
                if (l == null) return false;
            } while (beginType(text(l)) == null);
            headers();
            return true;
        }

        /** Reads the header lines up to the blank line; a line that is no header starts the data. */
        void headers() throws IOException {
            while (true) {
                byte[] l = line(in);
                if (l == null) throw new EOFException(EOF_TEXT);
                String s = text(l).trim();
                if (s.isEmpty()) return;
                if (!s.contains(": ")) {
                    body(s);
                    return;
                }
            }
        }

        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            while (pos == buf.length) {
                if (done) return -1;
                next();
            }
            int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }

        void skipRest() throws IOException {
            while (!done) next();
        }

        /** Decodes the next line of the body. */
        private void next() throws IOException {
            byte[] l = line(in);
            if (l == null) throw new EOFException(EOF_TEXT);
            String s = text(l).trim();
            if (s.startsWith("-----END ")) {
                finish(null);
            } else if (s.startsWith("=") && s.length() == 5) {
                finish(s);
            } else {
                body(s);
            }
        }

        private void body(String s) throws IOException {
            chars.append(s);
            int whole = chars.length() / 4 * 4;
            if (whole == 0) return;
            try {
                setBuf(Base64.getDecoder().decode(chars.substring(0, whole)));
            } catch (IllegalArgumentException e) {
                throw new InvalidArmor("invalid armor: " + e.getMessage());
            }
            chars.delete(0, whole);
        }

        private void setBuf(byte[] data) {
            for (byte x : data) crc = crc24(crc, x & 0xFF);
            buf = data;
            pos = 0;
        }

        /** The checksum line (or none), then the END line. */
        private void finish(String check) throws IOException {
            if (chars.length() > 0) {
                try {
                    setBuf(Base64.getMimeDecoder().decode(chars.toString()));
                } catch (IllegalArgumentException e) {
                    throw new InvalidArmor("invalid armor: " + e.getMessage());
                }
                chars.setLength(0);
            }
            if (check != null) {
                byte[] c;
                try {
                    c = Base64.getDecoder().decode(check.substring(1));
                } catch (IllegalArgumentException e) {
                    throw new InvalidArmor("invalid armor checksum");
                }
                if (c.length != 3 || ((c[0] & 0xFF) << 16 | (c[1] & 0xFF) << 8 | (c[2] & 0xFF)) != crc)
                    throw new InvalidArmor("crc check failed in armored message.");
                byte[] l = line(in);
                if (l == null) throw new EOFException(EOF_TEXT);
                if (!text(l).trim().startsWith("-----END ")) throw new InvalidArmor("invalid armor: no END line after the checksum");
            }
            done = true;
        }
    }

    // ---- lines and checksum

    /** One line with its line end, null at the end of the stream. */
    private static byte[] line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(80);
        int c;
        while ((c = in.read()) >= 0) {
            b.write(c);
            if (c == '\n') break;
        }
        return b.size() == 0 ? null : b.toByteArray();
    }

    private static String text(byte[] l) {
        return new String(l, StandardCharsets.ISO_8859_1);
    }

    /** "PGP MESSAGE" for "-----BEGIN PGP MESSAGE-----", else null. */
    private static String beginType(String line) {
        String s = line.trim();
        if (!s.startsWith("-----BEGIN ") || !s.endsWith("-----") || s.length() < 16) return null;
        return s.substring(11, s.length() - 5);
    }

    private static final int CRC_INIT = 0xB704CE, CRC_POLY = 0x1864CFB;

    private static int crc24(int crc, int b) {
        crc ^= b << 16;
        for (int i = 0; i < 8; i++) {
            crc <<= 1;
            if ((crc & 0x1000000) != 0) crc ^= CRC_POLY;
        }
        return crc & 0xFFFFFF;
    }
}
