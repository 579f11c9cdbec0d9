package com.branevik.as2core.server;

import java.io.IOException;

/** The host's consumer for received, decoded messages. */
@FunctionalInterface
public interface DeliveryHandler {
    void deliver(ReceivedMessage message) throws IOException;
}
