package com.branevik.as2core.server;

/**
 * Resolves the station and partner for an inbound message from its AS2 identities.
 */
@FunctionalInterface
public interface PartnerDirectory {

    /**
     * @param recipientAs2Id the wire AS2-To: the station
     * @param senderAs2Id    the wire AS2-From: the partner
     * @return the resolved station and partner
     */
    Resolution resolve(String recipientAs2Id, String senderAs2Id);
}
