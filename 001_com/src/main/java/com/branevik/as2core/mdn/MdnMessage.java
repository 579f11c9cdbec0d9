package com.branevik.as2core.mdn;

import com.branevik.as2core.mime.ContentType;

import java.util.Arrays;
import java.util.Objects;

/**
 * A built, transport-ready MDN (Message Disposition Notification).
 *
 * <p>{@link #body()} is the payload to send and {@link #contentType()}'s
 * {@code toString()} is the {@code Content-Type} header to set with it.
 *
 * @param contentType the {@code multipart/report} {@link ContentType} for
 *                    {@code body}, or the {@code multipart/signed} one when a
 *                    signature was requested. Never {@code null}
 * @param body        the complete MDN body; defensively copied, never
 *                    {@code null}
 * @throws IllegalArgumentException if {@code contentType} or {@code body} is
 *                                  {@code null}
 */
public record MdnMessage(ContentType contentType, byte[] body) {

    public MdnMessage(ContentType contentType, byte[] body) {
        if (contentType == null || body == null) {
            throw new IllegalArgumentException("contentType and body are required");
        }
        this.contentType = contentType;
        this.body = body.clone();
    }

    /** A defensive copy of the MDN body. */
    @Override
    public byte[] body() {
        return body.clone();
    }

    /** The MDN body length in bytes. */
    public int length() {
        return body.length;
    }

    /**
     * True when the MDN is signed, i.e. its content type is
     * {@code multipart/signed}.
     */
    public boolean isSigned() {
        return contentType.is("multipart/signed");
    }

    // The array field needs content equality.
    @Override
    public boolean equals(Object o) {
        return o instanceof MdnMessage m
                && contentType.equals(m.contentType)
                && Arrays.equals(body, m.body);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contentType, Arrays.hashCode(body));
    }

    @Override
    public String toString() {
        return "MdnMessage[" + contentType + ", " + body.length + " bytes]";
    }
}
