/*
 * Immutable value naming who a logon ran as, with null names turned into empty strings so every
 * method can use them without null checks. Guest and anonymous are separate flags set by the
 * factories. Equality and hashing take both flags into account, and they compare the domain and
 * user name without regard to case.
 */
package net.garnolia.server.auth;

import java.util.Locale;

/**
 * The identity a successful SMB 3 authentication logs on as: a domain and a
 * user name, tagged as a guest or an anonymous logon where it is one.
 * Equality ignores the case of the domain and user name.
 */
public final class SmbPrincipal {

    /** The account's domain, as the client qualified it; empty for an anonymous logon. */
    private final String domain;

    /** The account's user name; empty for an anonymous logon. */
    private final String username;

    /** True for a guest logon. */
    private final boolean guest;

    /** True for an anonymous (null-session) logon. */
    private final boolean anonymous;

    /**
     * @param domain
     *            the account's domain; null becomes empty
     * @param username
     *            the account's user name; null becomes empty
     * @param guest
     *            true for a guest logon
     * @param anonymous
     *            true for an anonymous (null-session) logon
     */
    public SmbPrincipal(final String domain, final String username, final boolean guest, final boolean anonymous) {
        // Normalizing here lets qualifiedName, equals and hashCode call String methods on the
        // names directly.
        this.domain = domain == null ? "" : domain;
        this.username = username == null ? "" : username;
        this.guest = guest;
        this.anonymous = anonymous;
    }

    /** An ordinary authenticated principal. */
    public static SmbPrincipal authenticated(final String domain, final String username) {
        return new SmbPrincipal(domain, username, false, false);
    }

    /** A guest logon for {@code username} (as the client qualified it). */
    public static SmbPrincipal guest(final String domain, final String username) {
        return new SmbPrincipal(domain, username, true, false);
    }

    /** The anonymous (null-session) principal. */
    public static SmbPrincipal anonymous() {
        // Fixed empty names, so every anonymous principal equals every other one.
        return new SmbPrincipal("", "", false, true);
    }

    /** The account's domain; empty for an anonymous logon. */
    public String domain() {
        return this.domain;
    }

    /** The account's user name; empty for an anonymous logon. */
    public String username() {
        return this.username;
    }

    /** True when this is a guest logon. */
    public boolean isGuest() {
        return this.guest;
    }

    /** True when this is the anonymous (null-session) logon. */
    public boolean isAnonymous() {
        return this.anonymous;
    }

    /** True when this principal is neither guest nor anonymous. */
    public boolean isAuthenticated() {
        // The constructor can set both flags at once. Either one makes this false.
        return !this.guest && !this.anonymous;
    }

    /**
     * The account as a qualified name: {@code (anonymous)} for the null
     * session; otherwise {@code Domain\User}, with the domain omitted when it
     * is empty.
     */
    public String qualifiedName() {
        // Anonymous takes precedence over the names, even if the constructor was given some.
        if (this.anonymous) {
            return "(anonymous)";
        }
        if (this.domain.isEmpty()) {
            return this.username;
        }
        return this.domain + "\\" + this.username;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SmbPrincipal)) {
            return false;
        }
        final SmbPrincipal p = (SmbPrincipal) o;
        // The flags must match exactly, so a guest and an authenticated principal with the same
        // names are unequal.
        return this.guest == p.guest && this.anonymous == p.anonymous
                && this.domain.equalsIgnoreCase(p.domain) && this.username.equalsIgnoreCase(p.username);
    }

    @Override
    public int hashCode() {
        int h = this.domain.toLowerCase(Locale.ROOT).hashCode();
        h = 31 * h + this.username.toLowerCase(Locale.ROOT).hashCode();
        // Guest adds 2 and anonymous adds 1, so the four flag combinations add 0 to 3 to the name
        // hash.
        h = 31 * h + (this.guest ? 2 : 0) + (this.anonymous ? 1 : 0);
        return h;
    }

    @Override
    public String toString() {
        if (this.anonymous) {
            return "SmbPrincipal[anonymous]";
        }
        return "SmbPrincipal[" + this.qualifiedName() + (this.guest ? ", guest]" : "]");
    }
}
