package com.branevik.utils.jose;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** base64url without padding (RFC 7515 section 2). */
final class Base64Url {

    private Base64Url() {
    }

    static String encode(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static byte[] decode(String s) throws JoseException {
        if (s.indexOf('=') >= 0) {
            throw new JoseException("base64url text carries padding");
        }
        try {
            return Base64.getUrlDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new JoseException("not base64url: " + e.getMessage(), e);
        }
    }

    static String decodeToString(String s) throws JoseException {
        return new String(decode(s), StandardCharsets.UTF_8);
    }
}
