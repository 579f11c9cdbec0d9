/*
 * Holds the retry and resource settings for asynchronous MDN delivery as an immutable record whose
 * compact constructor rejects any out-of-range value. Every instance is therefore valid, including
 * those made by defaults and the with-methods. Each with-method rebuilds the whole record through
 * that constructor. The derived accessors turn the stored values into per-job decisions: which
 * delay follows a failure, which age limit applies, how many workers one destination may use and
 * how long one exchange may run.
 */
package com.branevik.as2core.asyncmdn;

import com.branevik.as2core.http.Http11Client;

import java.time.Duration;
import java.util.List;

/**
 * Configuration for {@link AsyncMdnDispatcher}. Immutable, validated on every route.
 *
 * @param schedule  delays between successive attempts; attempt {@code n} waits {@code schedule.get(n-1)},
 *                  and the last entry repeats. The default is 1m, 5m, 15m, 1h, 4h.
 * @param maxAge    age limit for an ordinary MDN (default 72h)
 * @param failureMdnMaxAge age limit for {@code failed} MDNs (default 1h)
 * @param maxQueuedFailureMdnsPerPartner cap on pending {@code failed} MDNs per partner
 * @param threads   worker count, {@code 0..256}
 * @param connectTimeoutMillis bound on connecting per attempt; not negative
 * @param http      transport options
 */
public record DispatchOptions(List<Duration> schedule, Duration maxAge, Duration failureMdnMaxAge,
    int maxQueuedFailureMdnsPerPartner, int threads, int connectTimeoutMillis, Http11Client.Options http) {

  /** The largest delay and age accepted: about 10 years. */
  public static final Duration MAX_DURATION = Duration.ofDays(3650);

  /** The worker ceiling. */
  public static final int MAX_THREADS = 256;

  /**
   * The exchange deadline used when {@code http.readTimeoutMillis} is zero (disabled), so the exchange
   * cannot run forever.
   */
  public static final int UNTIMED_EXCHANGE_MILLIS = 600_000;

  public DispatchOptions {
    if (schedule == null || schedule.isEmpty()) {
      throw new IllegalArgumentException("schedule needs at least one delay");
    }
    // Each delay may be zero, meaning retry at once, but not negative or longer than MAX_DURATION.
    for (Duration delay : schedule) {
      if (delay == null || delay.isNegative() || delay.compareTo(MAX_DURATION) > 0) {
        throw new IllegalArgumentException("schedule delays must be 0.." + MAX_DURATION + ": " + delay);
      }
    }
    // Keeps an unmodifiable copy, so later changes to the caller's list cannot alter the schedule.
    schedule = List.copyOf(schedule);
    checkAge("maxAge", maxAge);
    checkAge("failureMdnMaxAge", failureMdnMaxAge);
    if (maxQueuedFailureMdnsPerPartner < 1) {
      throw new IllegalArgumentException(
          "maxQueuedFailureMdnsPerPartner must be at least 1: " + maxQueuedFailureMdnsPerPartner);
    }
    // Zero workers is accepted; perDestinationLimit still reports at least one.
    if (threads < 0 || threads > MAX_THREADS) {
      throw new IllegalArgumentException("threads must be 0.." + MAX_THREADS + ": " + threads);
    }
    if (connectTimeoutMillis < 0) {
      throw new IllegalArgumentException("connectTimeoutMillis must not be negative: " + connectTimeoutMillis);
    }
    if (http == null) {
      throw new IllegalArgumentException("http options are required");
    }
  }

  private static void checkAge(String name, Duration age) {
    // Unlike schedule delays, an age of zero is refused as well as a negative one.
    if (age == null || age.isNegative() || age.isZero() || age.compareTo(MAX_DURATION) > 0) {
      throw new IllegalArgumentException(name + " must be positive and at most " + MAX_DURATION + ": " + age);
    }
  }

  /**
   * {@code Expect: 100-continue} off, the 1m/5m/15m/1h/4h schedule, 72h / 1h expiry, 100 cap, 4 threads,
   * 30s connect timeout.
   */
  public static DispatchOptions defaults() {
    return new DispatchOptions(
        List.of(Duration.ofMinutes(1), Duration.ofMinutes(5), Duration.ofMinutes(15),
            Duration.ofHours(1), Duration.ofHours(4)),
        Duration.ofHours(72), Duration.ofHours(1), 100,
        4, 30_000,
        // Expect: 100-continue off by default.
        Http11Client.Options.defaults().withExpectContinue(false));
  }

  /** Half the workers, but at least one. */
  public int perDestinationLimit() {
    // Integer division: 4 threads give 2 and 5 give 2, while 1 or 0 give 0, which is raised to 1.
    return Math.max(1, threads / 2);
  }

  /**
   * The outer time bound on one exchange: twice the read timeout, or {@link #UNTIMED_EXCHANGE_MILLIS}
   * when the read timeout is disabled.
   */
  public long exchangeDeadlineMillis() {
    // The multiply is done in long, so a read timeout near Integer.MAX_VALUE cannot overflow. A
    // timeout of 30000 gives 60000, and 0 gives 600000.
    return http.readTimeoutMillis() > 0
        ? 2L * (long) http.readTimeoutMillis() : UNTIMED_EXCHANGE_MILLIS;
  }

  /** Delay that follows the {@code failedAttempts}-th failed attempt ({@code >= 1}); the last one repeats. */
  public Duration delayAfter(int failedAttempts) {
    if (failedAttempts < 1) {
      throw new IllegalArgumentException("failedAttempts must be at least 1: " + failedAttempts);
    }
    // Clamps past the end: with the five-entry default, failure 1 gives 1m, failure 5 gives 4h,
    // and failure 9 still gives 4h.
    return schedule.get(Math.min(failedAttempts, schedule.size()) - 1);
  }

  /** The effective age limit for a job: failure MDNs get the shorter of the two limits. */
  public Duration maxAgeFor(boolean failureMdn) {
    // A failure MDN takes failureMdnMaxAge only when it is shorter. With 1h against 72h it gets
    // 1h, but a 100h failure limit against 72h falls back to 72h. Ordinary jobs always get maxAge.
    return failureMdn && failureMdnMaxAge.compareTo(maxAge) < 0 ? failureMdnMaxAge : maxAge;
  }

  /**
   * Each with-method passes every other component unchanged and re-validates through the
   * constructor, so an invalid value throws IllegalArgumentException here.
   */
  public DispatchOptions withSchedule(List<Duration> value) {
    return new DispatchOptions(value, maxAge, failureMdnMaxAge, maxQueuedFailureMdnsPerPartner, threads,
        connectTimeoutMillis, http);
  }

  public DispatchOptions withMaxAge(Duration value) {
    return new DispatchOptions(schedule, value, failureMdnMaxAge, maxQueuedFailureMdnsPerPartner, threads,
        connectTimeoutMillis, http);
  }

  public DispatchOptions withFailureMdnMaxAge(Duration value) {
    return new DispatchOptions(schedule, maxAge, value, maxQueuedFailureMdnsPerPartner, threads,
        connectTimeoutMillis, http);
  }

  public DispatchOptions withMaxQueuedFailureMdnsPerPartner(int value) {
    return new DispatchOptions(schedule, maxAge, failureMdnMaxAge, value, threads,
        connectTimeoutMillis, http);
  }

  public DispatchOptions withThreads(int value) {
    return new DispatchOptions(schedule, maxAge, failureMdnMaxAge, maxQueuedFailureMdnsPerPartner, value,
        connectTimeoutMillis, http);
  }

  public DispatchOptions withConnectTimeoutMillis(int value) {
    return new DispatchOptions(schedule, maxAge, failureMdnMaxAge, maxQueuedFailureMdnsPerPartner, threads,
        value, http);
  }

  public DispatchOptions withHttp(Http11Client.Options value) {
    return new DispatchOptions(schedule, maxAge, failureMdnMaxAge, maxQueuedFailureMdnsPerPartner, threads,
        connectTimeoutMillis, value);
  }
}
