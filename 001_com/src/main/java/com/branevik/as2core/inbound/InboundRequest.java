package com.branevik.as2core.inbound;

import com.branevik.as2core.http.HttpHeaders;

import java.io.InputStream;

/**
 * One inbound AS2 exchange: the HTTP headers the body arrived under, and the body.
 *
 * <p>The body is a stream rather than bytes: a CMS envelope has no length to read ahead of time.
 */
public record InboundRequest(HttpHeaders headers, InputStream body) {

    /** Both fields are required. */
    public InboundRequest {
        if (headers == null || body == null) {
            throw new IllegalArgumentException("headers and body are required");
        }
    }
}
