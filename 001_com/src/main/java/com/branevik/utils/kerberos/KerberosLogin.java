package com.branevik.utils.kerberos;

/**
 * A Kerberos login made from KerberosSettings: the JAAS Krb5LoginModule run for the settings'
 * mode (keytab, ticket cache, password, acceptor keytab), a JAAS file or JVM entry, or a Subject
 * that is already logged in. GSS work runs on its Subject through callAs.
 */
public final class KerberosLogin {

    static final String KRB5_MODULE = "com.sun.security.auth.module.Krb5LoginModule";
    static final String ENTRY = "BraneVik";

    private final KerberosSettings settings;
    private final javax.security.auth.Subject subject;

    private KerberosLogin(KerberosSettings settings, javax.security.auth.Subject subject) {
        this.settings = settings;
        this.subject = subject;
    }

    /** Logs in as the settings say. */
    public static KerberosLogin login(KerberosSettings s) throws KerberosException {
        if (s.mode.equals(KerberosSettings.MODE_SUBJECT))
            return new KerberosLogin(s, s.subject);
        if (s.krb5Conf != null)
            System.setProperty("java.security.krb5.conf", s.krb5Conf);
        javax.security.auth.Subject subject = new javax.security.auth.Subject();
        PasswordHandler handler = new PasswordHandler(s.principal, s.password);
        try {
            javax.security.auth.login.LoginContext lc;
            if (s.mode.equals(KerberosSettings.MODE_JAAS_FILE))
                lc = new javax.security.auth.login.LoginContext(s.entry == null ? ENTRY : s.entry, subject, handler, s.jaas);
            else if (s.mode.equals(KerberosSettings.MODE_JAAS_JVM))
                lc = new javax.security.auth.login.LoginContext(s.entry == null ? "com.sun.security.jgss.krb5.initiate" : s.entry, subject, handler);
            else
                lc = new javax.security.auth.login.LoginContext(ENTRY, subject, handler, configuration(s));
            lc.login();
        } catch (javax.security.auth.login.LoginException e) {
            throw new KerberosException("Kerberos login failed (" + s.describe() + "): " + KerberosErrors.explain(e), e);
        }
        return new KerberosLogin(s, subject);
    }

    /** The Krb5LoginModule options of a mode. */
    static javax.security.auth.login.Configuration configuration(KerberosSettings s) {
        java.util.Map<String, String> o = new java.util.HashMap<>();
        if (s.krb5Conf != null)
            o.put("refreshKrb5Config", "true");
        if (s.principal != null)
            o.put("principal", s.principal);
        switch (s.mode) {
            case KerberosSettings.MODE_KEYTAB:
                o.put("useKeyTab", "true");
                o.put("keyTab", s.keytab);
                o.put("storeKey", "true");
                o.put("doNotPrompt", "true");
                break;
            case KerberosSettings.MODE_ACCEPTOR:
                o.put("useKeyTab", "true");
                o.put("keyTab", s.keytab);
                o.put("storeKey", "true");
                o.put("doNotPrompt", "true");
                o.put("isInitiator", "false");
                o.put("principal", s.principal == null ? JdkGss.ANY_PRINCIPAL : s.principal);
                break;
            case KerberosSettings.MODE_TICKET_CACHE:
                o.put("useTicketCache", "true");
                if (s.ticketCache != null)
                    o.put("ticketCache", s.ticketCache);
                o.put("doNotPrompt", "true");
                break;
            default: // password: asked for through the PasswordHandler
                break;
        }
        javax.security.auth.login.AppConfigurationEntry[] entries = {
            new javax.security.auth.login.AppConfigurationEntry(KRB5_MODULE,
                    javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, o) };
        return new javax.security.auth.login.Configuration() {
            @Override
            public javax.security.auth.login.AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return entries;
            }
        };
    }

    /** Runs the action as the login's Subject; its own exception comes out unwrapped. */
    public <T> T callAs(java.util.concurrent.Callable<T> action) throws Exception {
        try {
            return javax.security.auth.Subject.callAs(subject, action);
        } catch (java.util.concurrent.CompletionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** True when the Subject holds a ticket-granting ticket that is still current. */
    public boolean hasCurrentTgt() {
        for (javax.security.auth.kerberos.KerberosTicket t : subject.getPrivateCredentials(javax.security.auth.kerberos.KerberosTicket.class))
            if (t.getServer().getName().startsWith("krbtgt/") && t.isCurrent())
                return true;
        return false;
    }

    /** The principal named in the settings, else the one the login gave the Subject. */
    public String principal() {
        if (settings.principal() != null && !settings.principal().equals(JdkGss.ANY_PRINCIPAL))
            return settings.principal();
        for (javax.security.auth.kerberos.KerberosPrincipal p : subject.getPrincipals(javax.security.auth.kerberos.KerberosPrincipal.class))
            return p.getName();
        return null;
    }

    public KerberosSettings settings() {
        return settings;
    }

    public javax.security.auth.Subject subject() {
        return subject;
    }
}
