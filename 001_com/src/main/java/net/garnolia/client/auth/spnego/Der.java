package net.garnolia.client.auth.spnego;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The little DER that SPNEGO tokens need: TLVs with definite lengths. */
public final class Der {

    /** One decoded element: its tag, its content and its whole encoding. */
    public static final class Element {
        public final int tag;
        public final byte[] content;
        public final byte[] encoded;

        Element(int tag, byte[] content, byte[] encoded) {
            this.tag = tag;
            this.content = content;
            this.encoded = encoded;
        }

        /** The elements inside a constructed element. */
        public List<Element> children() {
            return Der.decodeAll(content);
        }
    }

    private Der() {}

    public static byte[] element(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] p : parts) content.writeBytes(p);
        int len = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream(len + 6);
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) out.write(len >>> (8 * i));
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    /** The one element at the start of b. */
    public static Element decode(byte[] b) {
        return read(b, 0);
    }

    public static List<Element> decodeAll(byte[] b) {
        List<Element> out = new ArrayList<>();
        int at = 0;
        while (at < b.length) {
            Element e = read(b, at);
            out.add(e);
            at += e.encoded.length;
        }
        return out;
    }

    private static Element read(byte[] b, int at) {
        if (at + 2 > b.length) throw new IllegalArgumentException("truncated DER element");
        int tag = b[at] & 0xFF;
        int len = b[at + 1] & 0xFF;
        int head = 2;
        if (len >= 0x80) {
            int n = len & 0x7F;
            if (n == 0 || n > 4 || at + 2 + n > b.length) throw new IllegalArgumentException("bad DER length");
            len = 0;
            for (int i = 0; i < n; i++) len = (len << 8) | (b[at + 2 + i] & 0xFF);
            head += n;
        }
        if (len < 0 || at + head + len > b.length) throw new IllegalArgumentException("DER element past its buffer");
        byte[] content = java.util.Arrays.copyOfRange(b, at + head, at + head + len);
        byte[] encoded = java.util.Arrays.copyOfRange(b, at, at + head + len);
        return new Element(tag, content, encoded);
    }
}
