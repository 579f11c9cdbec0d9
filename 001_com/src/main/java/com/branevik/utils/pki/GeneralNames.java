package com.branevik.utils.pki;

import com.branevik.utils.asn1.Der;

import java.util.ArrayList;
import java.util.List;

/**
 * Builders for GeneralName values.
 *
 * <p>An IP address is written at exactly the number of bytes it occupies: 4 for IPv4, 16 for
 * IPv6, doubled when a mask follows it.
 */
public final class GeneralNames {

    private GeneralNames() {}

    /** An rfc822Name - an e-mail address. */
    public static byte[] email(String mail) {
        return Der.tlv(0x81, lowBytes(mail));
    }

    /** A dNSName. */
    public static byte[] dns(String host) {
        return Der.tlv(0x82, lowBytes(host));
    }

    /** A uniformResourceIdentifier. */
    public static byte[] uri(String uri) {
        return Der.tlv(0x86, lowBytes(uri));
    }

    /** A directoryName, given as the DER of an X.500 name. */
    public static byte[] directoryName(byte[] name) {
        return Der.explicit(4, name);
    }

    /**
     * An iPAddress. Accepts IPv4 or IPv6, each optionally followed by {@code /mask} for name
     * constraints.
     */
    public static byte[] ip(String address) {
        byte[] b = ipBytes(address);
        if (b == null) throw new IllegalArgumentException("IP Address is invalid");
        return Der.tlv(0x87, b);
    }

    /** Joins several GeneralName values into a GeneralNames SEQUENCE. */
    public static byte[] sequence(byte[]... names) {
        return Der.sequence(names);
    }

    /**
     * The raw bytes of one IP Address or network value: 4 (IPv4), 8 (IPv4 with a /mask),
     * 16 (IPv6) or 32 (IPv6 with a /mask). {@code mask} is a prefix length or a dotted/colon
     * mask. Returns {@code null} when the value is not a valid address.
     */
    public static byte[] ipBytes(String ip) {
        String addr = ip;
        String mask = null;
        // Only a single "/" introduces a mask; two or more make the value invalid.
        int slash = ip.indexOf('/');
        if (slash >= 0) {
            addr = ip.substring(0, slash);
            mask = ip.substring(slash + 1);
        }
        byte[] v4 = ipv4(addr);
        if (v4 != null) {
            if (mask == null) return v4;
            byte[] m = mask.indexOf('.') > 0 ? ipv4(mask) : prefixMask(mask, 32);
            if (m == null) return null;
            byte[] out = new byte[8];
            System.arraycopy(v4, 0, out, 0, 4);
            System.arraycopy(m, 0, out, 4, 4);
            return out;
        }
        byte[] v6 = ipv6(addr);
        if (v6 != null) {
            if (mask == null) return v6;
            byte[] m = mask.indexOf(':') > 0 ? ipv6(mask) : prefixMask(mask, 128);
            if (m == null) return null;
            byte[] out = new byte[32];
            System.arraycopy(v6, 0, out, 0, 16);
            System.arraycopy(m, 0, out, 16, 16);
            return out;
        }
        return null;
    }

    static byte[] ipv4(String s) {
        if (s.length() < 7 || s.length() > 15) return null;
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) return null;
        byte[] out = new byte[4];
        for (int x = 0; x < 4; x++) {
            int v = number(parts[x], 10, 3);
            if (v < 0 || v > 255) return null;
            out[x] = (byte) v;
        }
        return out;
    }

    static byte[] ipv6(String s) {
        if (s.isEmpty() || s.indexOf(':') < 0) return null;
        int dbl = s.indexOf("::");
        if (dbl >= 0 && s.indexOf("::", dbl + 1) >= 0) return null;
        String head = dbl >= 0 ? s.substring(0, dbl) : s;
        String tail = dbl >= 0 ? s.substring(dbl + 2) : "";
        List<Integer> h = groups(head);
        List<Integer> t = dbl >= 0 ? groups(tail) : new ArrayList<>();
        if (h == null || t == null) return null;
        int count = h.size() + t.size();
        if (dbl < 0 && count != 8) return null;
        if (dbl >= 0 && count > 7) return null;

        byte[] out = new byte[16];
        int pos = 0;
        for (int x = 0; x < h.size(); x++, pos += 2) put(out, pos, h.get(x));
        pos = 16 - 2 * t.size();
        for (int x = 0; x < t.size(); x++, pos += 2) put(out, pos, t.get(x));
        return out;
    }

    private static void put(byte[] out, int pos, int group) {
        out[pos] = (byte) (group >>> 8);
        out[pos + 1] = (byte) group;
    }

    private static List<Integer> groups(String s) {
        List<Integer> out = new ArrayList<>();
        if (s.isEmpty()) return out;
        String[] parts = s.split(":", -1);
        for (int x = 0; x < parts.length; x++) {
            if (x == parts.length - 1 && parts[x].indexOf('.') >= 0) {
                byte[] v4 = ipv4(parts[x]);
                if (v4 == null) return null;
                out.add(((v4[0] & 0xff) << 8) | (v4[1] & 0xff));
                out.add(((v4[2] & 0xff) << 8) | (v4[3] & 0xff));
            } else {
                int v = number(parts[x], 16, 4);
                if (v < 0) return null;
                out.add(v);
            }
        }
        return out;
    }

    private static byte[] prefixMask(String s, int bits) {
        int n = number(s, 10, 3);
        if (n < 0 || n > bits) return null;
        byte[] out = new byte[bits / 8];
        for (int x = 0; x < n; x++) out[x / 8] |= (byte) (0x80 >>> (x % 8));
        return out;
    }

    private static int number(String s, int radix, int maxDigits) {
        if (s.length() < 1 || s.length() > maxDigits) return -1;
        int v = 0;
        for (int x = 0; x < s.length(); x++) {
            char c = s.charAt(x);
            // ASCII digits only; Character.digit alone would accept other scripts' digits.
            int d = c < '\u0080' ? Character.digit(c, radix) : -1;
            if (d < 0) return -1;
            v = v * radix + d;
        }
        return v;
    }

    private static byte[] lowBytes(String s) {
        byte[] out = new byte[s.length()];
        for (int x = 0; x < out.length; x++) out[x] = (byte) s.charAt(x);
        return out;
    }
}
