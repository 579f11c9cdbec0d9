package net.garnolia.client.auth.spnego;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/** Object identifiers as DER (tag 06, length, content). */
public final class Oids {

    public static final String SPNEGO = "1.3.6.1.5.5.2";
    public static final String KRB5 = "1.2.840.113554.1.2.2";
    public static final String MS_KRB5 = "1.2.840.48018.1.2.2";
    public static final String NTLMSSP = "1.3.6.1.4.1.311.2.2.10";

    private Oids() {}

    public static byte[] encoded(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeArc(out, new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1])));
        for (int i = 2; i < arcs.length; i++) writeArc(out, new BigInteger(arcs[i]));
        return Der.element(0x06, out.toByteArray());
    }

    /** The dotted form of a DER OID content. */
    public static String dotted(byte[] content) {
        StringBuilder sb = new StringBuilder();
        BigInteger v = BigInteger.ZERO;
        boolean first = true;
        for (byte b : content) {
            v = v.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
            if ((b & 0x80) != 0) continue;
            if (first) {
                int x = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
                sb.append(x).append('.').append(v.subtract(BigInteger.valueOf(40L * x)));
                first = false;
            } else {
                sb.append('.').append(v);
            }
            v = BigInteger.ZERO;
        }
        return sb.toString();
    }

    private static void writeArc(ByteArrayOutputStream out, BigInteger v) {
        int groups = Math.max(1, (v.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int b = v.shiftRight(7 * i).intValue() & 0x7F;
            out.write(i > 0 ? b | 0x80 : b);
        }
    }
}
