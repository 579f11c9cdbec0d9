package com.branevik.as2core.server;

/** Per-exchange observer: notified with the {@link ExchangeOutcome} of an exchange once it
 *  has finished. */
@FunctionalInterface
public interface ExchangeListener {
    void exchangeFinished(ExchangeOutcome outcome);
}
