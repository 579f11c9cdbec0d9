package com.branevik.as2core.server;

import com.branevik.as2core.Limits;
import com.branevik.as2core.as2.As2Headers;
import com.branevik.as2core.as2.As2Version;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Protocol-core limits and identity for an endpoint, passed in by the host.
 *
 *  @param globalMaxMessageBytes     cap on any one received message
 *  @param unauthenticatedMaxBytes   the smaller cap for senders that are not authenticated
 *  @param chunkedReservationBytes   initial disk reservation for a chunked (unknown-length) body
 *  @param maxConcurrent             server-wide concurrent-exchange cap
 *  @param banner                    whether a banner is tolerated before the request
 *  @param product                   product identity, <code>[PEN-&lt;n&gt;:]name:version</code>;
 *                                   null omits it
 *  @param features                  the origin's {@code AS2-Features} advertisement
 *  @param limits                    structure limits for the message parser
 *  @param inProgressWindow          how long to wait on a message that is still in progress;
 *                                   zero or positive
 *  @param version                   the AS2 version posture */
public record EndpointConfig(
        long globalMaxMessageBytes,
        long unauthenticatedMaxBytes,
        long chunkedReservationBytes,
        int maxConcurrent,
        boolean banner,
        String product,
        Set<String> features,
        Limits limits,
        Duration inProgressWindow,
        As2Version version) {

    /** <code>[PEN-&lt;n&gt;:]name:version</code>. */
    private static final Pattern PRODUCT =
            Pattern.compile("(PEN-[0-9]{1,10}:)?[a-z0-9]+(-[a-z0-9]+)*:[A-Za-z0-9._+~-]+");

    /** Whether {@code value} is a legal product token. */
    public static boolean isProduct(String value) {
        return value != null && PRODUCT.matcher(value).matches();
    }

    public EndpointConfig {
        positive("globalMaxMessageBytes", globalMaxMessageBytes);
        positive("unauthenticatedMaxBytes", unauthenticatedMaxBytes);
        positive("chunkedReservationBytes", chunkedReservationBytes);
        positive("maxConcurrent", maxConcurrent);
        if (product != null && !isProduct(product))
            throw new IllegalArgumentException(
                    "product must be [PEN-<n>:]name:version (draft-ietf-ediint-rfc4130bis 6.2; build it with As2Headers.product)");
        // Null means no advertisement; otherwise the tokens are validated and copied.
        if (features == null) {
            features = Set.of();
        } else {
            As2Headers.features(features);
            features = Collections.unmodifiableSet(new LinkedHashSet<>(features));
        }
        if (limits == null) throw new IllegalArgumentException("limits is null");
        if (inProgressWindow == null || inProgressWindow.isNegative())
            throw new IllegalArgumentException("inProgressWindow must be zero or positive");
        if (version == null) throw new IllegalArgumentException("version is null");
    }

    private static void positive(String name, long v) {
        if (v <= 0) throw new IllegalArgumentException(name + " must be positive: " + v);
    }

    /** Defaults: a 20 GiB body ceiling, 100 MiB unauthenticated, a 1 GiB initial reservation,
     *  32 concurrent. */
    private static final long GIB = 1L << 30;
    private static final long MIB = 1L << 20;
    public static EndpointConfig defaults() {
        return new EndpointConfig(20 * GIB, 100 * MIB, GIB, 32, true, null, Set.of("multiple-attachments"), Limits.defaults(),
                Duration.ofSeconds(30), As2Version.V1_2);
    }

    public EndpointConfig withGlobalMaxMessageBytes(long v) {
        return new EndpointConfig(v, unauthenticatedMaxBytes, chunkedReservationBytes, maxConcurrent,
                banner, product, features, limits, inProgressWindow, version);
    }

    public EndpointConfig withUnauthenticatedMaxBytes(long v) {
        return new EndpointConfig(globalMaxMessageBytes, v, chunkedReservationBytes, maxConcurrent,
                banner, product, features, limits, inProgressWindow, version);
    }

    public EndpointConfig withChunkedReservationBytes(long v) {
        return new EndpointConfig(globalMaxMessageBytes, unauthenticatedMaxBytes, v, maxConcurrent,
                banner, product, features, limits, inProgressWindow, version);
    }

    public EndpointConfig withMaxConcurrent(int v) {
        return new EndpointConfig(globalMaxMessageBytes, unauthenticatedMaxBytes, chunkedReservationBytes, v,
                banner, product, features, limits, inProgressWindow, version);
    }

    public EndpointConfig withBanner(boolean v) {
        return new EndpointConfig(globalMaxMessageBytes, unauthenticatedMaxBytes, chunkedReservationBytes, maxConcurrent,
                v, product, features, limits, inProgressWindow, version);
    }

    public EndpointConfig withProduct(String v) {
        return new EndpointConfig(globalMaxMessageBytes, unauthenticatedMaxBytes, chunkedReservationBytes, maxConcurrent,
                banner, v, features, limits, inProgressWindow, version);
    }

    public EndpointConfig withFeatures(Set<String> v) {
        return new EndpointConfig(globalMaxMessageBytes, unauthenticatedMaxBytes, chunkedReservationBytes, maxConcurrent,
                banner, product, v, limits, inProgressWindow, version);
    }

    public EndpointConfig withLimits(Limits v) {
        return new EndpointConfig(globalMaxMessageBytes, unauthenticatedMaxBytes, chunkedReservationBytes, maxConcurrent,
                banner, product, features, v, inProgressWindow, version);
    }

    public EndpointConfig withInProgressWindow(Duration v) {
        return new EndpointConfig(globalMaxMessageBytes, unauthenticatedMaxBytes, chunkedReservationBytes, maxConcurrent,
                banner, product, features, limits, v, version);
    }

    public EndpointConfig withVersion(As2Version v) {
        return new EndpointConfig(globalMaxMessageBytes, unauthenticatedMaxBytes, chunkedReservationBytes, maxConcurrent,
                banner, product, features, limits, inProgressWindow, v);
    }
}
