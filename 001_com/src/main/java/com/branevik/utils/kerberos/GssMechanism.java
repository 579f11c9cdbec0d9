package com.branevik.utils.kerberos;

/** A GSS mechanism that builds calling-side and receiving-side contexts. */
public interface GssMechanism {

    /** Builds a calling-side context to {@code target} for the login's own principal. */
    GssInitiator initiator(KerberosLogin login, ServicePrincipal target, boolean spnego, boolean mutualAuth)
            throws Exception;

    /** Builds a receiving-side context for the login's own principal. */
    default GssAcceptor acceptor(KerberosLogin login) throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " makes no acceptor contexts");
    }
}
