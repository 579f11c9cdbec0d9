package com.branevik.utils.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** DER encodings, each a complete TLV built from its parts. */
public final class Der {

    private Der() {
    }

    /** SEQUENCE of the given encodings; null elements are left out. */
    public static byte[] sequence(byte[]... elements) {
        return tlv(0x30, concat(elements));
    }

    /** SET OF the given encodings, in DER order (sorted by their encodings). */
    public static byte[] setOf(byte[]... elements) {
        byte[][] sorted = Arrays.stream(elements).filter(e -> e != null).toArray(byte[][]::new);
        Arrays.sort(sorted, Arrays::compareUnsigned);
        return tlv(0x31, concat(sorted));
    }

    /** AlgorithmIdentifier without parameters. */
    public static byte[] algorithm(String oid) {
        return sequence(oid(oid));
    }

    public static byte[] algorithm(String oid, byte[] params) {
        return sequence(oid(oid), params);
    }

    public static byte[] oid(String oid) {
        String[] p = oid.split("\\.");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        base128(b, new BigInteger(p[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(p[1])));
        for (int i = 2; i < p.length; i++) base128(b, new BigInteger(p[i]));
        return tlv(0x06, b.toByteArray());
    }

    private static void base128(ByteArrayOutputStream b, BigInteger v) {
        int groups = Math.max(1, (v.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int g = v.shiftRight(7 * i).intValue() & 0x7F;
            b.write(i > 0 ? g | 0x80 : g);
        }
    }

    public static byte[] integer(long v) {
        return integer(BigInteger.valueOf(v));
    }

    public static byte[] integer(BigInteger v) {
        return tlv(0x02, v.toByteArray());
    }

    public static byte[] octetString(byte[] v) {
        return tlv(0x04, v);
    }

    /** BIT STRING of whole bytes (no unused bits). */
    public static byte[] bitString(byte[] v) {
        byte[] c = new byte[v.length + 1];
        System.arraycopy(v, 0, c, 1, v.length);
        return tlv(0x03, c);
    }

    /** a named-bit BIT STRING (bit 0 first), trailing zero bits left out as DER wants. */
    public static byte[] namedBits(boolean[] bits) {
        int last = bits.length - 1;
        while (last >= 0 && !bits[last]) last--;
        int n = last + 1;
        byte[] c = new byte[1 + (n + 7) / 8];
        c[0] = (byte) ((8 - n % 8) % 8);
        for (int i = 0; i < n; i++) if (bits[i]) c[1 + i / 8] |= (byte) (0x80 >> (i % 8));
        return tlv(0x03, c);
    }

    public static byte[] bool(boolean v) {
        return tlv(0x01, new byte[]{(byte) (v ? 0xFF : 0)});
    }

    public static byte[] nullValue() {
        return new byte[]{0x05, 0x00};
    }

    /** UTCTime before 2050, GeneralizedTime from then on (RFC 5280 4.1.2.5). */
    public static byte[] time(Date d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(d);
        boolean utc = c.get(Calendar.YEAR) < 2050;
        SimpleDateFormat f = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(utc ? 0x17 : 0x18, f.format(d).getBytes(StandardCharsets.US_ASCII));
    }

    /** [n] EXPLICIT: the encoding wrapped in a constructed context tag. */
    public static byte[] explicit(int n, byte[] inner) {
        return tlv(0xA0 | n, inner);
    }

    /** [n] IMPLICIT: the encoding with its tag replaced, keeping its constructed bit. */
    public static byte[] implicit(int n, byte[] encoded) {
        byte[] b = encoded.clone();
        b[0] = (byte) (0x80 | (encoded[0] & 0x20) | n);
        return b;
    }

    public static byte[] tlv(int tag, byte[] content) {
        return concat(new byte[]{(byte) tag}, length(content.length), content);
    }

    /** a DER length: short form below 128, else the long form. */
    public static byte[] length(int n) {
        if (n < 0x80) return new byte[]{(byte) n};
        int bytes = n > 0xFFFFFF ? 4 : n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
        byte[] b = new byte[1 + bytes];
        b[0] = (byte) (0x80 | bytes);
        for (int i = 0; i < bytes; i++) b[bytes - i] = (byte) (n >>> (8 * i));
        return b;
    }

    /** the parts one after the other; null parts are left out. */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) if (p != null) b.writeBytes(p);
        return b.toByteArray();
    }
}
