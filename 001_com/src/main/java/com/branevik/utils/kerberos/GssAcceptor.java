package com.branevik.utils.kerberos;

import org.ietf.jgss.GSSContext;

/** The receiving side: accepts a Kerberos login start. */
public interface GssAcceptor {

    /** Processes one inbound GSS token. */
    byte[] step(byte[] inToken) throws Exception;

    boolean isEstablished();

    /** Kerberos principal of the client, once established; null before that. */
    String initiatorName() throws Exception;

    /** The established context for post-handshake message integrity checks, or null if not yet established. */
    GSSContext context();

    void dispose();
}
