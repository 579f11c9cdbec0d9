package com.branevik.utils.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A parsed DER (or BER) element: its tag, its content and, when constructed, its children. */
public final class Asn1 {

    private final byte[] data;
    private final int start, contentStart, contentEnd, end;
    private final int tag;
    private final List<Asn1> children;

    private Asn1(byte[] data, int start, int tag, int contentStart, int contentEnd, int end, List<Asn1> children) {
        this.data = data;
        this.start = start;
        this.tag = tag;
        this.contentStart = contentStart;
        this.contentEnd = contentEnd;
        this.end = end;
        this.children = children;
    }

    public static Asn1 parse(byte[] b) throws IOException {
        return parse(b, 0, b.length);
    }

    /** the element at off, which must lie within len bytes; what follows it is not read. */
    public static Asn1 parse(byte[] b, int off, int len) throws IOException {
        if (b == null) throw new IOException("no ASN.1 data");
        return read(b, off, off + len, 0);
    }

    private static Asn1 read(byte[] b, int off, int limit, int depth) throws IOException {
        if (depth > 64) throw new IOException("ASN.1 nested too deeply");
        int p = off;
        if (p >= limit) throw new IOException("truncated ASN.1 element");
        int tag = b[p++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) throw new IOException("high ASN.1 tag numbers are not supported");
        if (p >= limit) throw new IOException("truncated ASN.1 length");
        int l = b[p++] & 0xFF;
        boolean constructed = (tag & 0x20) != 0;
        List<Asn1> kids = constructed ? new ArrayList<>() : null;
        if (l == 0x80) {
            if (!constructed) throw new IOException("indefinite length on a primitive ASN.1 element");
            int cs = p;
            while (true) {
                if (p + 2 > limit) throw new IOException("truncated ASN.1 element");
                if (b[p] == 0 && b[p + 1] == 0) break;
                Asn1 k = read(b, p, limit, depth + 1);
                kids.add(k);
                p = k.end;
            }
            return new Asn1(b, off, tag, cs, p, p + 2, kids);
        }
        int n = l;
        if (l > 0x80) {
            int count = l & 0x7F;
            if (count > 4 || p + count > limit) throw new IOException("bad ASN.1 length");
            n = 0;
            for (int i = 0; i < count; i++) n = (n << 8) | (b[p++] & 0xFF);
            if (n < 0) throw new IOException("bad ASN.1 length");
        }
        if (n > limit - p) throw new IOException("truncated ASN.1 element");
        int cs = p, ce = p + n;
        if (constructed) {
            for (int q = cs; q < ce; ) {
                Asn1 k = read(b, q, ce, depth + 1);
                kids.add(k);
                q = k.end;
            }
        }
        return new Asn1(b, off, tag, cs, ce, ce, kids);
    }

    public Asn1 child(int i) throws IOException {
        if (children == null || i >= children.size()) throw new IOException("ASN.1 element " + i + " is missing");
        return children.get(i);
    }

    /** the element inside an explicit tag. */
    public Asn1 explicitInner() throws IOException {
        return child(0);
    }

    /** the child tagged [n], null when there is none. */
    public Asn1 tagged(int n) {
        if (children != null) for (Asn1 k : children) if (k.isContext(n)) return k;
        return null;
    }

    public List<Asn1> children() {
        return children == null ? Collections.emptyList() : Collections.unmodifiableList(children);
    }

    public int count() {
        return children == null ? 0 : children.size();
    }

    /** the whole element as it was read. */
    public byte[] encoded() {
        return slice(start, end);
    }

    public byte[] content() {
        return slice(contentStart, contentEnd);
    }

    /** the bytes of an OCTET STRING (or of an implicitly tagged one), the pieces of a constructed one joined. */
    public byte[] octets() {
        if (children == null) return content();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Asn1 k : children) b.writeBytes(k.octets());
        return b.toByteArray();
    }

    /** the bytes of a BIT STRING of whole bytes. */
    public byte[] bitStringBytes() throws IOException {
        byte[] c = content();
        if (c.length == 0) throw new IOException("empty BIT STRING");
        return slice(contentStart + 1, contentEnd);
    }

    /** the offset just after this element. */
    public int end() {
        return end;
    }

    public boolean isSequence() {
        return tag == 0x30;
    }

    public boolean isSet() {
        return tag == 0x31;
    }

    public boolean isNull() {
        return tag == 0x05;
    }

    public boolean isConstructed() {
        return (tag & 0x20) != 0;
    }

    public boolean isContext(int n) {
        return (tag & 0xC0) == 0x80 && (tag & 0x1F) == n;
    }

    public boolean isUniversal(int n) {
        return (tag & 0xC0) == 0 && (tag & 0x1F) == n;
    }

    public String oid() throws IOException {
        if (!isUniversal(6)) throw new IOException("not an OBJECT IDENTIFIER");
        StringBuilder s = new StringBuilder();
        BigInteger v = BigInteger.ZERO;
        boolean first = true;
        for (int i = contentStart; i < contentEnd; i++) {
            v = v.shiftLeft(7).or(BigInteger.valueOf(data[i] & 0x7F));
            if ((data[i] & 0x80) != 0) continue;
            if (first) {
                int a = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
                s.append(a).append('.').append(v.subtract(BigInteger.valueOf(40L * a)));
                first = false;
            } else {
                s.append('.').append(v);
            }
            v = BigInteger.ZERO;
        }
        if (first) throw new IOException("empty OBJECT IDENTIFIER");
        return s.toString();
    }

    public BigInteger integer() throws IOException {
        if (contentEnd == contentStart) throw new IOException("empty INTEGER");
        return new BigInteger(content());
    }

    public int intValue() throws IOException {
        return integer().intValueExact();
    }

    private byte[] slice(int from, int to) {
        byte[] b = new byte[to - from];
        System.arraycopy(data, from, b, 0, b.length);
        return b;
    }
}
