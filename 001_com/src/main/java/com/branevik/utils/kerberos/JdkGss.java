/*
 * Wraps the JDK's JGSS as a GssMechanism, running credential and context creation and each token
 * step through login.callAs so JGSS takes its tickets and keys from the login's Subject. initiator
 * checks for a ticket-granting ticket, builds an initiate-only credential and a context to the
 * target, and wraps it in Initiator. acceptor and acceptorCredential first demand a keytab or key
 * in the Subject, then build an accept-only credential. A caller feeds tokens to step until
 * isEstablished, then reads initiatorName, context or isMutualAuthDone, and finally calls dispose.
 */
package com.branevik.utils.kerberos;

/**
 * JGSS through the JDK, run on the login's Subject.
 */
public final class JdkGss implements GssMechanism {

    public static final String KRB5_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

    /** The Kerberos settings place of "accept any principal in the keytab". */
    public static final String ANY_PRINCIPAL = "*";

    @Override
    public GssInitiator initiator(KerberosLogin login, ServicePrincipal target, boolean spnego, boolean mutualAuth)
            throws Exception {
        // The returned Initiator keeps the same login, so its later steps run on the same Subject.
        return login.callAs(() -> {
            // Without a ticket-granting ticket the context would fail later with a less telling error.
            // Say what is wrong instead.
            if (!login.hasCurrentTgt())
                throw new org.ietf.jgss.GSSException(org.ietf.jgss.GSSException.NO_CRED, 0,
                        "no current Kerberos ticket-granting ticket for " + login.principal());

            org.ietf.jgss.GSSManager manager = org.ietf.jgss.GSSManager.getInstance();
            org.ietf.jgss.Oid mech = new org.ietf.jgss.Oid(spnego ? "1.3.6.1.5.5.2" : "1.2.840.113554.1.2.2");
            // A null principal gives a null name, which lets JGSS take whatever default initiator
            // credential the Subject holds.
            org.ietf.jgss.GSSName client = login.principal() == null ? null
                    : manager.createName(login.principal(), org.ietf.jgss.GSSName.NT_USER_NAME);
            org.ietf.jgss.GSSCredential credential = manager.createCredential(client,
                    org.ietf.jgss.GSSCredential.DEFAULT_LIFETIME, mech, org.ietf.jgss.GSSCredential.INITIATE_ONLY);
            // Host-based targets use the host-based service name type and others the
            // KRB5_PRINCIPAL_NAME_OID type; canonicalize then ties the name to the mechanism
            // chosen above.
            org.ietf.jgss.GSSName server = manager.createName(target.gssName(),
                    target.hostBased() ? org.ietf.jgss.GSSName.NT_HOSTBASED_SERVICE
                                       : new org.ietf.jgss.Oid(KRB5_PRINCIPAL_NAME_OID))
                    .canonicalize(mech);
            org.ietf.jgss.GSSContext context = manager.createContext(server, mech, credential,
                    org.ietf.jgss.GSSContext.DEFAULT_LIFETIME);
            // Mutual authentication is what makes the reply checkable against the target rather than the KDC.
            context.requestMutualAuth(mutualAuth);
            // The client's own credentials are never delegated to the target.
            context.requestCredDeleg(false);
            return new Initiator(login, context);
        });
    }

    @Override
    public GssAcceptor acceptor(KerberosLogin login) throws Exception {
        // Checked outside callAs, so a login without a keytab or key fails here with
        // IllegalArgumentException before any GSS object is built.
        requireAcceptorKey(login);
        return login.callAs(() -> {
            org.ietf.jgss.GSSManager manager = org.ietf.jgss.GSSManager.getInstance();
            // Both mechanisms, SPNEGO first.
            org.ietf.jgss.Oid[] mechs = { new org.ietf.jgss.Oid("1.3.6.1.5.5.2"),
                    new org.ietf.jgss.Oid("1.2.840.113554.1.2.2") };
            return new Acceptor(login, manager.createContext(newAcceptorCredential(manager, login, mechs)));
        });
    }

    /** The raw GSS acceptor credential, for a login that is passed on instead of completed. */
    public static org.ietf.jgss.GSSCredential acceptorCredential(KerberosLogin login) throws Exception {
        requireAcceptorKey(login);
        // Raw Kerberos, not SPNEGO.
        return login.callAs(() -> newAcceptorCredential(org.ietf.jgss.GSSManager.getInstance(), login,
                new org.ietf.jgss.Oid[] { new org.ietf.jgss.Oid("1.2.840.113554.1.2.2") }));
    }

    private static org.ietf.jgss.GSSCredential newAcceptorCredential(org.ietf.jgss.GSSManager manager,
            KerberosLogin login, org.ietf.jgss.Oid[] mechs) throws org.ietf.jgss.GSSException {
        String want = login.settings().principal();
        // A null name, from no principal or from ANY_PRINCIPAL, lets the credential accept for any
        // principal whose key the Subject holds.
        org.ietf.jgss.GSSName self = want == null || want.equals(ANY_PRINCIPAL) ? null
                : manager.createName(want, new org.ietf.jgss.Oid(KRB5_PRINCIPAL_NAME_OID));
        return manager.createCredential(self, org.ietf.jgss.GSSCredential.INDEFINITE_LIFETIME, mechs,
                org.ietf.jgss.GSSCredential.ACCEPT_ONLY);
    }

    /**
     * Refuses a login that holds no keytab and no key, since nothing can be accepted with it.
     */
    static void requireAcceptorKey(KerberosLogin login) throws Exception {
        if (holdsAcceptorKey(login.subject()))
            return;
        throw new IllegalArgumentException(
                "the Kerberos login (" + login.settings().describe() + ") holds no keytab and no key, so nothing can "
                + "be accepted with it: a server needs a KerberosSettings.acceptor login");
    }

    /**
     * A null Subject counts as holding no key; either a KeyTab or a KerberosKey private credential
     * is enough.
     */
    static boolean holdsAcceptorKey(javax.security.auth.Subject s) {
        return s != null && (!s.getPrivateCredentials(javax.security.auth.kerberos.KeyTab.class).isEmpty()
                || !s.getPrivateCredentials(javax.security.auth.kerberos.KerberosKey.class).isEmpty());
    }

    static final class Acceptor implements GssAcceptor {

        private final KerberosLogin login;
        private final org.ietf.jgss.GSSContext context;

        Acceptor(KerberosLogin login, org.ietf.jgss.GSSContext context) {
            this.login = login;
            this.context = context;
        }

        @Override
        public byte[] step(byte[] inToken) throws Exception {
            // inToken must not be null, since its length is read; the returned bytes, if any, go
            // back to the client.
            return login.callAs(() -> context.acceptSecContext(inToken, 0, inToken.length));
        }

        @Override
        public boolean isEstablished() {
            return context.isEstablished();
        }

        @Override
        public String initiatorName() throws Exception {
            if (!context.isEstablished())
                return null;
            // Run under callAs like the other steps; the source name is read only after the check
            // above, because it is not available before establishment.
            return login.callAs(() -> context.getSrcName().toString());
        }

        @Override
        public org.ietf.jgss.GSSContext context() {
            // Returns null until established, so a half-built context is never handed out for
            // integrity checks.
            return context.isEstablished() ? context : null;
        }

        @Override
        public void dispose() {
            // A failed dispose is swallowed, so cleanup code can call this without a try block of
            // its own.
            try { context.dispose(); } catch (org.ietf.jgss.GSSException ignored) { }
        }
    }

    static final class Initiator implements GssInitiator {

        private final KerberosLogin login;
        private final org.ietf.jgss.GSSContext context;

        Initiator(KerberosLogin login, org.ietf.jgss.GSSContext context) {
            this.login = login;
            this.context = context;
        }

        @Override
        public byte[] step(byte[] inToken) throws Exception {
            // inToken must not be null; a null return means there is nothing to send to the
            // service.
            return login.callAs(() -> context.initSecContext(inToken, 0, inToken.length));
        }

        @Override
        public boolean isEstablished() {
            return context.isEstablished();
        }

        @Override
        public boolean isMutualAuthDone() {
            // Before the context is established its state proves nothing.
            return context.isEstablished() && context.getMutualAuthState();
        }

        @Override
        public void dispose() {
            try { context.dispose(); } catch (org.ietf.jgss.GSSException ignored) { }
        }
    }
}
