package com.branevik.as2core.server;

import java.util.List;

/**
 * What crash recovery did to the spool.
 *
 * @param abortedReceiving   in-progress receiving directories that were aborted
 * @param lostCommitted      committed directories that were lost
 * @param removedDirectories spool directories removed
 * @param verified           ids of verified messages
 * @param deliveryFailed     ids of messages whose delivery failed
 * @param held               ids of held messages
 */
public record RecoveryReport(int abortedReceiving, int lostCommitted, int removedDirectories,
                             List<String> verified, List<String> deliveryFailed, List<String> held) {

    public RecoveryReport {
        verified = verified == null ? List.of() : List.copyOf(verified);
        deliveryFailed = deliveryFailed == null ? List.of() : List.copyOf(deliveryFailed);
        held = held == null ? List.of() : List.copyOf(held);
    }
}
