package com.branevik.utils.kerberos;

import javax.security.auth.Subject;

/**
 * How a login authenticates against the KDC: through a JAAS configuration, a
 * keytab, a ticket cache, a password, an existing Subject, or as an acceptor
 * with a keytab.
 */
public final class KerberosSettings {

    /** Logs in against a Configuration from a JAAS file. */
    public static final String MODE_JAAS_FILE = "jaas_file";

    /** Logs in against the entry in the JVM's default JAAS configuration. */
    public static final String MODE_JAAS_JVM = "jaas_jvm";

    public static final String MODE_KEYTAB = "keytab";

    public static final String MODE_TICKET_CACHE = "ticket_cache";

    /** A principal and its password. */
    public static final String MODE_PASSWORD = "password";

    /** An already-authenticated Subject. */
    public static final String MODE_SUBJECT = "subject";

    /** The acceptor credential of a server, taken from the keytab. */
    public static final String MODE_ACCEPTOR = "acceptor";

    private static final byte[] FINGERPRINT_KEY;
    static {
        FINGERPRINT_KEY = new byte[32];
        new java.security.SecureRandom().nextBytes(FINGERPRINT_KEY);
    }

    final String mode;
    final String principal;
    final char[] password;
    final String keytab;
    final String ticketCache;
    final javax.security.auth.login.Configuration jaas;
    final String jaasFingerprint;
    final String entry;
    final Subject subject;
    final String krb5Conf;

    private KerberosSettings(String mode, String principal, char[] password, String keytab, String ticketCache,
                             javax.security.auth.login.Configuration jaas, String jaasFingerprint, String entry,
                             Subject subject, String krb5Conf) {
        this.mode = mode;
        this.principal = blankToNull(principal);
        this.password = password == null ? new char[0] : password.clone();
        this.keytab = blankToNull(keytab);
        this.ticketCache = blankToNull(ticketCache);
        this.jaas = jaas;
        this.jaasFingerprint = jaasFingerprint == null ? "" : jaasFingerprint;
        this.entry = blankToNull(entry);
        this.subject = subject;
        this.krb5Conf = blankToNull(krb5Conf);
    }

    public static KerberosSettings jaasFile(javax.security.auth.login.Configuration jaas, String fileFingerprint,
                                     String entry, String name, char[] password) {
        if (jaas == null)
            throw new IllegalArgumentException("no JAAS configuration");
        return new KerberosSettings(MODE_JAAS_FILE, name, password, null, null, jaas, fileFingerprint, entry, null, null);
    }

    /** The entry of the JVM's own JAAS configuration. */
    public static KerberosSettings jaasDefault(String entry, String name, char[] password) {
        return new KerberosSettings(MODE_JAAS_JVM, name, password, null, null, null, null, entry, null, null);
    }

    public static KerberosSettings keytab(String principal, String keytabPath) {
        if (blankToNull(principal) == null)
            throw new IllegalArgumentException("a keytab login needs a principal");
        if (blankToNull(keytabPath) == null)
            throw new IllegalArgumentException("no keytab");
        return new KerberosSettings(MODE_KEYTAB, principal, null, keytabPath, null, null, null, null, null, null);
    }

    public static KerberosSettings ticketCache(String principal, String cachePath) {
        String c = blankToNull(cachePath);
        if (c != null && c.startsWith("FILE:"))
            c = c.substring("FILE:".length());
        if (c != null && c.equalsIgnoreCase("default"))
            c = null;
        return new KerberosSettings(MODE_TICKET_CACHE, principal, null, null, c, null, null, null, null, null);
    }

    public static KerberosSettings password(String principal, char[] password) {
        if (blankToNull(principal) == null)
            throw new IllegalArgumentException("a password login needs a principal");
        return new KerberosSettings(MODE_PASSWORD, principal, password, null, null, null, null, null, null, null);
    }

    /**
     * The credential a server accepts logins with, from its keytab. A null
     * principal accepts any principal in the keytab.
     */
    public static KerberosSettings acceptor(String principal, String keytabPath) {
        if (blankToNull(keytabPath) == null)
            throw new IllegalArgumentException("an acceptor needs a keytab");
        return new KerberosSettings(MODE_ACCEPTOR, principal, null, keytabPath, null, null, null, null, null, null);
    }

    /**
     * An already-authenticated Subject.
     */
    public static KerberosSettings subject(Subject subject) {
        if (subject == null)
            throw new IllegalArgumentException("no Subject");
        return new KerberosSettings(MODE_SUBJECT, null, null, null, null, null, null, null, subject, null);
    }

    /** A copy of these settings that names the given krb5.conf. */
    public KerberosSettings krb5Conf(String krb5Conf) {
        return new KerberosSettings(mode, principal, password, keytab, ticketCache, jaas, jaasFingerprint,
                entry, subject, krb5Conf);
    }

    public String mode() {
        return mode;
    }

    public String principal() {
        return principal;
    }

    /** The krb5.conf that was named, or null. */
    public String krb5Conf() {
        return krb5Conf;
    }

    /** The named JAAS entry, or null for the JVM default. */
    public String entry() {
        return entry;
    }

    /**
     * Whole-value fingerprint: a change to any setting, or to the size or time of
     * the keytab or krb5.conf file, changes it.
     *
     * <p>This is an HMAC rather than a bare hash because the password is part of
     * it: the key is random and held only in this process's memory, so the
     * fingerprint cannot be used for an offline guess against the password.</p>
     */
    public String fingerprint() {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(FINGERPRINT_KEY, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            sb.append(mode).append('\0').append(principal).append('\0');
            sb.append(keytab).append('\0').append(fileState(keytab)).append('\0');
            sb.append(ticketCache).append('\0');
            sb.append(jaasFingerprint).append('\0').append(entry).append('\0');
            sb.append(krb5Conf).append('\0').append(fileState(krb5Conf)).append('\0');
            if (subject != null)
                sb.append(System.identityHashCode(subject));
            mac.update(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            mac.update(new String(password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            byte[] h = mac.doFinal();
            StringBuilder hex = new StringBuilder();
            for (int x = 0; x < 16; x++)
                hex.append(Character.forDigit((h[x] >> 4) & 0xf, 16)).append(Character.forDigit(h[x] & 0xf, 16));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String describe() {
        StringBuilder sb = new StringBuilder(mode);
        if (principal != null)
            sb.append(" principal=").append(principal);
        if (keytab != null)
            sb.append(" keytab=").append(keytab);
        if (mode.equals(MODE_TICKET_CACHE))
            sb.append(" ticket_cache=").append(ticketCache == null ? "default" : ticketCache);
        if (mode.equals(MODE_ACCEPTOR) && principal == null)
            sb.append(" principal=(any in keytab)");
        if (entry != null)
            sb.append(" entry=").append(entry);
        if (krb5Conf != null)
            sb.append(" krb5.conf=").append(krb5Conf);
        return sb.toString();
    }

    /** Size and time of a named file, so an edited keytab is noticed. */
    static String fileState(String path) {
        if (path == null)
            return "";
        java.io.File f = new java.io.File(path);
        return f.length() + ":" + f.lastModified();
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
