package com.branevik.as2core.client;

import java.util.Arrays;
import java.util.Objects;

/**
 * Verbatim HTTP response body as received.
 *
 * @param contentType the response Content-Type, or {@code null}
 * @param body        the raw body bytes
 */
public record RawMdn(String contentType, byte[] body) {
    /** Compact constructor: defensive copy in; {@link #body()} copies out. */
    public RawMdn {
        if (body == null) {
            throw new IllegalArgumentException("body is null");
        }
        body = body.clone();
    }

    /** @return a copy of the raw body bytes */
    public byte[] body() {
        return body.clone();
    }

    /** @return the body length in bytes */
    public int length() {
        return body.length;
    }

    @Override
    public boolean equals(Object o) {
        // pattern-matched receiver: null takes the false branch
        return o instanceof RawMdn r
                && Objects.equals(contentType, r.contentType)
                && Arrays.equals(body, r.body);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(contentType) + Arrays.hashCode(body);
    }

    @Override
    public String toString() {
        return "RawMdn[contentType=" + As2Client.clean(contentType)
                + ", " + body.length + " bytes]";
    }
}
