package branevik.db.statslog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

/**
 * Binary encoding for stats events: the key/type tables, varint length codecs, and CRC-framed records. Keys outside the table are written
 * inline (key code 0).
 *
 * Event payload v1: <version:1> <type:1> <id:8> <ts:8> <count:varint> then per attribute <keyCode:1>[<keyLen:varint><keyBytes> iff keyCode==0]
 * <valLen:varint><valBytes>.
 */
public class StatsLogFormat {

    public static final int MAX_FRAME = 8 * 1024 * 1024; // sanity bound: largest accepted record frame
    public static final int MAX_VALUE_CHARS = 4000; // strings are cut to this many chars on write
    static final byte EVENT_VERSION = 1;

    public static final byte[] MAGIC_RAW = { 'C', 'S', 'L', 'R' }; // raw stats log frames
    public static final byte[] MAGIC_SEALED = { 'C', 'S', 'L', 'Z' }; // sealed raw segment
    public static final byte[] MAGIC_ROLLUP = { 'C', 'S', 'R', 'H' }; // rollup frames (aggregate rows)
    public static final int FILE_VERSION = 1;
    public static final int HEADER_LEN = 8;

    /** Growable big-endian binary accumulator with the varint codecs the formats share. */
    public static class Buf {
        public byte[] b = new byte[256];
        public int len = 0;

        void ensure(int n) {
            if (len + n > b.length) {
                byte[] g = new byte[Math.max(b.length * 2, len + n)];
                System.arraycopy(b, 0, g, 0, len);
                b = g;
            }
        }

        public void reset() {
            len = 0;
        }

        public void write(int v) {
            ensure(1);
            b[len++] = (byte) v;
        }

        public void write(byte[] src, int off, int n) {
            ensure(n);
            System.arraycopy(src, off, b, len, n);
            len += n;
        }

        public void writeInt(int v) {
            ensure(4);
            b[len++] = (byte) (v >>> 24);
            b[len++] = (byte) (v >>> 16);
            b[len++] = (byte) (v >>> 8);
            b[len++] = (byte) v;
        }

        public void writeLong(long v) {
            writeInt((int) (v >>> 32));
            writeInt((int) v);
        }

        public void writeVarLong(long v) {
            ensure(10);
            while ((v & ~0x7fL) != 0) {
                b[len++] = (byte) ((v & 0x7fL) | 0x80L);
                v >>>= 7;
            }
            b[len++] = (byte) v;
        }

        public void writeString(String s) {
            if (s == null) {
                s = "";
            }
            if (s.length() > MAX_VALUE_CHARS) {
                s = s.substring(0, MAX_VALUE_CHARS);
            }
            byte[] u = utf8(s);
            writeVarLong(u.length);
            write(u, 0, u.length);
        }
    }

    /** Bounds-checked binary reader over a byte range; every read throws EOFException instead of running off the end. */
    public static class In {
        final byte[] data;
        int pos;
        final int end;

        public In(byte[] data, int off, int len) {
            this.data = data;
            this.pos = off;
            this.end = off + len;
        }

        void need(int n) throws IOException {
            if (pos + n > end) {
                throw new EOFException("short record");
            }
        }

        public int read() throws IOException {
            need(1);
            return data[pos++] & 0xff;
        }

        public int readInt() throws IOException {
            need(4);
            int v = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
            pos += 4;
            return v;
        }

        public long readLong() throws IOException {
            return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
        }

        public long readVarLong() throws IOException {
            long v = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                int b = read();
                v |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) {
                    return v;
                }
            }
            throw new IOException("bad varint");
        }

        public String readString() throws IOException {
            long n = readVarLong();
            if (n < 0 || n > end - pos) {
                throw new EOFException("short string");
            }
            String s = new String(data, pos, (int) n, "UTF8");
            pos += (int) n;
            return s;
        }

        public boolean more() {
            return pos < end;
        }
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    static int code(String[] table, String s) {
        for (int x = 1; x < table.length; x++) {
            if (table[x].equals(s)) {
                return x;
            }
        }
        return 0; // not in the table
    }

    public static void encodeEvent(StatsLogEvent e, Buf out) {
        out.write(EVENT_VERSION);
        int t = code(StatsLogEvent.TYPES, e.type);
        out.write(t == 0 ? code(StatsLogEvent.TYPES, "other") : t); // unknown types are stored as "other"
        out.writeLong(e.id);
        out.writeLong(e.ts);
        out.writeVarLong(e.count);
        for (int x = 0; x < e.count; x++) {
            int k = code(StatsLogEvent.KEYS, e.keys[x]);
            out.write(k);
            if (k == 0) {
                out.writeString(e.keys[x]); // key not in the table is written inline
            }
            out.writeString(e.values[x]);
        }
    }

    public static StatsLogEvent decodeEvent(byte[] data, int off, int len) throws IOException {
        In in = new In(data, off, len);
        int version = in.read();
        if (version != EVENT_VERSION) {
            throw new IOException("unknown event version " + version);
        }
        int t = in.read();
        String type = (t < StatsLogEvent.TYPES.length) ? StatsLogEvent.TYPES[t] : "other";
        long id = in.readLong();
        long ts = in.readLong();
        StatsLogEvent e = new StatsLogEvent(type, ts);
        e.id = id;
        long n = in.readVarLong();
        for (long x = 0; x < n; x++) {
            int k = in.read();
            String key = (k == 0) ? in.readString() : (k < StatsLogEvent.KEYS.length ? StatsLogEvent.KEYS[k] : "k" + k);
            e.put(key, in.readString());
        }
        return e;
    }

    public static void frame(Buf src, Buf dest) {
        CRC32 crc = new CRC32();
        crc.update(src.b, 0, src.len);
        dest.writeInt(src.len);
        dest.writeInt((int) crc.getValue());
        dest.write(src.b, 0, src.len);
    }

    public static void writeHeader(OutputStream out, byte[] magic) throws IOException {
        out.write(magic);
        out.write(new byte[] { 0, 0, 0, (byte) FILE_VERSION });
    }

    public static boolean checkHeader(byte[] h, byte[] magic) {
        if (h.length < HEADER_LEN) {
            return false;
        }
        for (int x = 0; x < 4; x++) {
            if (h[x] != magic[x]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Iterates CRC-framed records. next() returns -1 at the end or at the first torn or bad frame, and good() reports where good data ends.
     * After next() returns -1, corrupt is false for a clean end at a frame boundary and true for a partial frame, a bad size or a CRC mismatch.
     */
    public static class FrameReader {
        final InputStream in;
        byte[] buf = new byte[4096];
        long good;
        final byte[] head = new byte[8];
        final CRC32 crc = new CRC32();
        public boolean corrupt = false; // set on a partial, oversized or CRC-failing frame

        public FrameReader(InputStream in, long startOffset) {
            this.in = in;
            this.good = startOffset;
        }

        // Returns the payload length (payload is now in buffer()), or -1 at end/torn/corrupt.
        public int next() throws IOException {
            if (!readFully(head, 8)) {
                return -1;
            }
            int len = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
            int sum = ((head[4] & 0xff) << 24) | ((head[5] & 0xff) << 16) | ((head[6] & 0xff) << 8) | (head[7] & 0xff);
            if (len <= 0 || len > MAX_FRAME) {
                corrupt = true; // size out of bounds: stop here
                return -1;
            }
            if (buf.length < len) {
                buf = new byte[Math.max(len, buf.length * 2)];
            }
            if (!readFully(buf, len)) {
                corrupt = true; // header read but body missing or partial
                return -1;
            }
            crc.reset();
            crc.update(buf, 0, len);
            if ((int) crc.getValue() != sum) {
                corrupt = true; // CRC mismatch: stop here
                return -1;
            }
            good += 8 + len;
            return len;
        }

        public byte[] buffer() {
            return buf;
        }

        public long good() {
            return good;
        }

        boolean readFully(byte[] dest, int len) throws IOException {
            int got = 0;
            while (got < len) {
                int n = in.read(dest, got, len - got);
                if (n < 0) {
                    if (got > 0) {
                        corrupt = true; // stream ended partway through a header/body
                    }
                    return false;
                }
                got += n;
            }
            return true;
        }
    }

    /** Copies the filled portion of a Buf out. */
    public static byte[] toBytes(Buf b) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(b.len);
        baos.write(b.b, 0, b.len);
        return baos.toByteArray();
    }
}
