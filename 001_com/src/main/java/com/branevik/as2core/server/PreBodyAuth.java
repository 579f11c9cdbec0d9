package com.branevik.as2core.server;

/**
 * An authentication gate run before the request body is read.
 */
@FunctionalInterface
public interface PreBodyAuth {

    /**
     * Decide whether to accept the request.
     *
     * @param exchange   the inbound exchange
     * @param resolution the station + partner the message is for
     * @return the decision
     */
    AuthDecision check(As2Exchange exchange, Resolution resolution);
}
