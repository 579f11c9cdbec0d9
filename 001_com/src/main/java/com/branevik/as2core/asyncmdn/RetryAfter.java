package com.branevik.as2core.asyncmdn;

import com.branevik.as2core.client.As2Client;

import java.time.Duration;
import java.time.Instant;

/** A Retry-After header value read as a delay: the client's rule, shared. */
final class RetryAfter {
    private RetryAfter() {
    }

    /** The delay, or null when the value is absent or unreadable. */
    static Duration parse(String value, Instant now) {
        return As2Client.parseRetryAfter(value, now);
    }
}
