package com.branevik.as2core.http;

import com.branevik.as2core.LimitExceededException;

/**
 * Thrown when the body of an HTTP response exceeds the configured cap; it carries the
 * status, reason phrase and headers that arrived before the body, and whether the
 * request had been completely sent.
 */
public final class ResponseTooLargeException extends LimitExceededException {

    private static final long serialVersionUID = 1L;

    private final int status;
    private final String reason;
    private final transient HttpHeaders headers;
    private final boolean requestSent;

    /**
     * @param status      the final status code, which must be 200..599
     * @param reason      the reason phrase as the peer sent it
     * @param headers     the response head; kept so diagnostics can show what arrived
     * @param limit       the configured body cap that was crossed, which must be positive
     * @param requestSent whether the whole request had been sent before the response
     *                    arrived
     */
    public ResponseTooLargeException(int status, String reason, HttpHeaders headers,
                                     long limit, boolean requestSent) {
        super("maxHttpResponseBytes", limit);
        if (status < 200 || status > 599) {
            throw new IllegalArgumentException("not a final status with a body: " + status);
        }
        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be positive: " + limit);
        }
        this.status = status;
        this.reason = reason == null ? "" : reason;
        this.headers = headers == null ? new HttpHeaders() : headers;
        this.requestSent = requestSent;
    }

    /**
     * Returns the final status code.
     *
     * @return the status
     */
    public int status() {
        return status;
    }

    /**
     * Returns the reason phrase.
     *
     * @return the reason as the peer sent it
     */
    public String reason() {
        return reason;
    }

    /**
     * Returns the response head, guaranteed non-{@code null} even for an exception
     * revived from a deserialized form whose headers did not survive.
     *
     * @return the headers (empty, never {@code null})
     */
    public HttpHeaders headers() {
        return headers == null ? new HttpHeaders() : headers;
    }

    /**
     * Returns the first value of a response header.
     *
     * @param name the field name (case-insensitive)
     * @return the first value of the field, or {@code null}
     */
    public String header(String name) {
        return headers().get(name);
    }

    /**
     * Tells whether the whole request had been sent before the response arrived.
     *
     * @return {@code true} if the full request was sent
     */
    public boolean requestSent() {
        return requestSent;
    }

    /**
     * Tells whether the status is a success status.
     *
     * @return whether the status is 2xx
     */
    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + " (the body of an HTTP " + status + " response"
                + (requestSent ? "" : " that arrived before the request was"
                        + " completely sent") + ")";
    }
}
