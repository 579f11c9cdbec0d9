/*
 * Source of account hashes, principals and logon policy for server authenticators. Every method
 * defaults to refusing: with no overrides, NtlmServerAuthenticator rejects named, guest and
 * anonymous logons alike.
 */
package net.garnolia.server.auth;

/**
 * Supplies one SMB server's accounts to its authenticators.
 *
 * <p>
 * Every method has a default that knows no account and allows neither
 * anonymous nor guest logons, so an implementation supplies only what it
 * knows.
 */
public interface SmbUserRegistry {

    /**
     * The NT hash ({@code MD4(UNICODE(password))}, 16 bytes) for an account, or
     * null for an account this registry does not know.
     *
     * @param domain
     *            the domain the client qualified the account with
     * @param username
     *            the user name
     * @return the NT hash, or null
     */
    default byte[] ntHash(final String domain, final String username) {
        // A null return sends NtlmServerAuthenticator to its guest path, which fails unless
        // allowGuest is overridden.
        return null;
    }

    /**
     * The principal for an account whose password verified, or null when
     * there is no such account.
     */
    default SmbPrincipal principal(final String domain, final String username) {
        // A null return after the password has verified still fails the logon. An implementation
        // that overrides ntHash therefore needs this override too.
        return null;
    }

    /**
     * The principal for a Kerberos logon.
     *
     * @param clientPrincipal
     *            the client principal name, normally {@code user@REALM}.
     *
     * @return the resolved principal, or null when there is no such account.
     */
    default SmbPrincipal kerberosPrincipal(final String clientPrincipal) {
        return null;
    }

    /**
     * True when anonymous (null-session) logons are accepted. Defaults to
     * {@code false}.
     */
    default boolean allowAnonymous() {
        // Checked only after an AUTHENTICATE has been classed as anonymous.
        return false;
    }

    /**
     * True when an account this registry does not know may log on as guest.
     * Defaults to {@code false}.
     */
    default boolean allowGuest() {
        // Consulted only when ntHash has returned null.
        return false;
    }
}
