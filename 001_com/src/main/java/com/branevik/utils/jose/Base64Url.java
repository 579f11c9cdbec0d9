package com.branevik.utils.jose;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64url without padding (RFC 7515 section 2), the encoding of every JOSE
 * part.
 */
public final class Base64Url {

    private Base64Url() {
    }

    public static String encode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** Decodes Base64url text; text that is not Base64url is a {@link JoseException}. */
    public static byte[] decode(String text) throws JoseException {
        try {
            return Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new JoseException("not valid Base64url: " + e.getMessage());
        }
    }

    /** Decodes Base64url text read as UTF-8. */
    public static String decodeToString(String text) throws JoseException {
        return new String(decode(text), StandardCharsets.UTF_8);
    }
}
