package com.branevik.utils.kerberos;

/** The calling side: starts a login to a service, owns the context and disposes it. */
public interface GssInitiator {

    /** Processes one GSS token from the service and returns the token to send back, or null when there is none. */
    byte[] step(byte[] inToken) throws Exception;

    boolean isEstablished();

    /** True once the service has proven its own key, so the reply is not for a stranger. */
    boolean isMutualAuthDone();

    void dispose();
}
