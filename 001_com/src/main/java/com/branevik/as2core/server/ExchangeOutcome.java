package com.branevik.as2core.server;

import com.branevik.as2core.Failure;

import java.time.Duration;

/** What the endpoint learned about one exchange, published to an {@link ExchangeListener}. */
public record ExchangeOutcome(
        /** The status the endpoint answered with. */
        int status,
        /** The connection was aborted rather than answered. */
        boolean aborted,
        Reason reason,
        String uuid,
        /** The sender's {@code Message-ID}, when known. */
        String messageId,
        /** The {@code AS2-From} and {@code AS2-To}, when known. */
        String as2From, String as2To,
        String stationId, String partnerId,
        /** The classified failure behind the outcome, if any. */
        Failure failure,
        String detail,
        /** The transport remote address. */
        String remoteAddress,
        long bodyBytesRead,
        Duration elapsed) {

    public enum Reason {
        BANNER,
        METHOD, NOT_IMPLEMENTED, SYNTAX, UNSUPPORTED_ENCODING,
        TOO_LARGE, BUSY, UNKNOWN_PARTNER, PARTNER_DISABLED,
        /** Authentication refused the request. */
        AUTH_REFUSED,
        /** The {@code AS2-URL} named a destination that is not allowed. */
        ASYNC_URL_REFUSED,
        IN_PROGRESS,
        NO_SPOOL_SPACE, PROCESSED, DUPLICATE_REPLAYED, DUPLICATE_REJECTED, DUPLICATE_CONFLICT,
        /** An inbound receipt was received. */
        RECEIPT_RECEIVED,
        ABORTED, ERROR
    }
}
