package com.branevik.as2core.server;

/**
 * Resolves the station and partner for an inbound message from its AS2 identities.
 */
@FunctionalInterface
public interface PartnerDirectory {

    /**
     * @param senderAs2Id    the wire AS2-From
     * @param recipientAs2Id the wire AS2-To
     * @return the resolved station and partner
     */
    Resolution resolve(String senderAs2Id, String recipientAs2Id);
}
