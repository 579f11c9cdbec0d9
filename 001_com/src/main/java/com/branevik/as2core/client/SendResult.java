package com.branevik.as2core.client;

import com.branevik.as2core.mdn.ParsedMdn;

import java.time.Duration;

/**
 * The result of one submission or retry, classified by {@link #outcome()}.
 *
 * @param outcome   the classification
 * @param httpStatus the HTTP status of the response, or 0 when no HTTP
 *                  response was received
 * @param mdn       the parsed receipt, or null
 * @param detail    a short human-readable reason (never null)
 * @param retryAfter the peer's Retry-After hint, or null
 * @param bodySent  whether a request body was written on the network
 * @param rawMdn    the captured raw response body, or null
 */
public record SendResult(
        Outcome outcome,
        int httpStatus,
        ParsedMdn mdn,
        String detail,
        Duration retryAfter,
        boolean bodySent,
        RawMdn rawMdn) {

    /** Compact constructor: enforce invariants, null-safe text. */
    public SendResult {
        if (outcome == null) {
            throw new IllegalArgumentException("outcome is null");
        }
        if (httpStatus != 0 && (httpStatus < 100 || httpStatus > 599)) {
            throw new IllegalArgumentException("httpStatus must be 0 or 100..599: " + httpStatus);
        }
        detail = detail == null ? "" : detail;
    }

    /**
     * Convenience form without a captured raw MDN.
     *
     * @param outcome   the classification
     * @param httpStatus the HTTP status (0 when no response was received)
     * @param mdn       the parsed receipt, or null
     * @param detail    a short human-readable reason
     * @param retryAfter the peer's Retry-After hint, or null
     * @param bodySent  whether a request body was written on the network
     */
    public SendResult(
            Outcome outcome,
            int httpStatus,
            ParsedMdn mdn,
            String detail,
            Duration retryAfter,
            boolean bodySent) {
        this(outcome, httpStatus, mdn, detail, retryAfter, bodySent, null);
    }

    /**
     * A copy carrying the given raw MDN.
     *
     * @param rawMdn the captured response body
     * @return a copy with the raw body attached
     */
    public SendResult withRawMdn(RawMdn rawMdn) {
        return new SendResult(outcome, httpStatus, mdn, detail, retryAfter, bodySent, rawMdn);
    }

    /** @return true when delivered (with or without warning) or accepted */
    public boolean isDelivered() {
        return outcome == Outcome.DELIVERED
                || outcome == Outcome.DELIVERED_WITH_WARNING
                || outcome == Outcome.ACCEPTED;
    }

    /** @return true when the outcome is retryable */
    public boolean isRetryable() {
        return outcome == Outcome.RETRYABLE;
    }
}
