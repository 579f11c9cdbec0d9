package com.branevik.as2core.crypto;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.io.IOException;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * The RC2 parameter version of RFC 2268 section 6, read back into an effective key size. A version
 * of 256 or more is the size itself; below that the RFC's table applies (160 is 40 bits, 120 is 64,
 * 58 is 128). The table is the one the JDK's RC2 parameters carry.
 */
public final class Rc2Params {
    private Rc2Params() {
    }

    /** The effective key bits for a parameter version, or -1 when the version maps to none. */
    public static int effectiveBitsFor(int version) {
        if (version >= 256) {
            return version;
        }
        if (version < 0) {
            return -1;
        }
        // RC2CBCParameter ::= SEQUENCE { rc2ParameterVersion INTEGER, iv OCTET STRING (8) }
        byte[] v = BigInteger.valueOf(version).toByteArray();
        byte[] der = new byte[2 + 2 + v.length + 10];
        der[0] = 0x30;
        der[1] = (byte) (der.length - 2);
        der[2] = 0x02;
        der[3] = (byte) v.length;
        System.arraycopy(v, 0, der, 4, v.length);
        der[4 + v.length] = 0x04;
        der[5 + v.length] = 8;
        try {
            AlgorithmParameters p = AlgorithmParameters.getInstance("RC2");
            p.init(der);
            return p.getParameterSpec(RC2ParameterSpec.class).getEffectiveKeyBits();
        } catch (GeneralSecurityException | IOException e) {
            return -1;
        }
    }
}
