package com.branevik.as2core.client;

import java.time.Duration;
import java.util.List;

/**
 * A retry schedule. Pure data with deterministic computation.
 *
 * <p>{@link #delays()} are the suggested waits before each retry after a
 * retryable failure. {@link #maxElapsed()} is enforced: once the next wait
 * would take the time spent on a message past it, no further attempt is
 * allowed.
 *
 * @param delays      the suggested wait before each successive retry (not
 *                    negative, at least one); the last entry repeats once
 *                    exhausted
 * @param maxElapsed  the enforced deadline for the whole message (not
 *                    negative)
 * @param maxRetries  the enforced retry count: retry N is rejected once
 *                    {@code N > maxRetries}. {@link #UNLIMITED_RETRIES} by
 *                    default, so the deadline alone stops a message
 */
public record RetryPolicy(List<Duration> delays, Duration maxElapsed, int maxRetries) {
    /** The "no count limit" sentinel. */
    public static final int UNLIMITED_RETRIES = Integer.MAX_VALUE;

    /** Defensive copy + validation. */
    public RetryPolicy {
        if (delays == null || delays.isEmpty()) {
            throw new IllegalArgumentException("at least one delay is required");
        }
        for (Duration d : delays) {
            if (d == null || d.isNegative()) {
                throw new IllegalArgumentException("delays must be non-null and not negative");
            }
        }
        delays = List.copyOf(delays);
        if (maxElapsed == null || maxElapsed.isNegative()) {
            throw new IllegalArgumentException("maxElapsed must be non-null and not negative");
        }
        if (maxRetries < 0) {
            throw new IllegalArgumentException("maxRetries must not be negative: " + maxRetries);
        }
    }

    /**
     * A policy with no retry-count limit.
     *
     * @param delays     the suggested wait before each successive retry
     * @param maxElapsed the enforced total deadline
     */
    public RetryPolicy(List<Duration> delays, Duration maxElapsed) {
        this(delays, maxElapsed, UNLIMITED_RETRIES);
    }

    /**
     * Thirty seconds, two minutes, ten minutes, half an hour, then hourly,
     * for at most 24 hours.
     *
     * @return the default policy
     */
    public static RetryPolicy defaults() {
        return new RetryPolicy(
                List.of(
                        Duration.ofSeconds(30),
                        Duration.ofMinutes(2),
                        Duration.ofMinutes(10),
                        Duration.ofMinutes(30),
                        Duration.ofHours(1)),
                Duration.ofHours(24));
    }

    /**
     * The same schedule and deadline with a retry-count limit: retry N is
     * rejected once {@code N > n}.
     *
     * @param n the highest retry number to allow
     * @return an equivalent policy with the count limit applied
     */
    public RetryPolicy withMaxRetries(int n) {
        return new RetryPolicy(delays, maxElapsed, n);
    }

    /**
     * The wait before retry {@code retryNumber} (the first retry is 1), or
     * {@code null} once the count limit is reached or the next wait would
     * land past the deadline.
     *
     * <p>A {@code retryAfter} hint longer than the scheduled delay replaces it.
     *
     * @param retryNumber 1-based number of the next retry
     * @param retryAfter  Retry-After hint from the last response (may be null)
     * @param elapsed     time spent on the message so far
     * @return the wait duration, or null if the policy is exhausted
     */
    public Duration delayBefore(int retryNumber, Duration retryAfter, Duration elapsed) {
        if (retryNumber < 1) {
            throw new IllegalArgumentException("retryNumber starts at 1: " + retryNumber);
        }
        if (elapsed == null) {
            throw new IllegalArgumentException("elapsed is null");
        }
        if (retryNumber > maxRetries) {
            return null; // count limit reached
        }
        // schedule exhausted → the last delay repeats (hourly stays hourly)
        Duration wait = delays.get(Math.min(retryNumber, delays.size()) - 1);
        if (retryAfter != null && retryAfter.compareTo(wait) > 0) {
            wait = retryAfter; // the peer is the better authority on when it's ready
        }
        // a negative elapsed counts as nothing spent
        Duration spent = elapsed.isNegative() ? Duration.ZERO : elapsed;
        if (spent.compareTo(maxElapsed) > 0) {
            return null; // deadline already passed
        }
        // null when the wait would overshoot the remaining time
        return wait.compareTo(maxElapsed.minus(spent)) > 0 ? null : wait;
    }
}
