package net.garnolia.server.auth;

/**
 * A server-side authentication exchange: security tokens in, one
 * {@link SmbAuthResult} out per token.
 *
 * @see NtlmServerAuthenticator
 */
public interface SmbServerAuthenticator {

    /**
     * Consumes one inbound SecurityBuffer and returns the outcome: the outbound
     * token, a completed logon, or a failure.
     *
     * @param token
     *            the client's SecurityBuffer, verbatim
     *
     * @return the {@link SmbAuthResult} for this step
     */
    SmbAuthResult accept(byte[] token);

    /**
     * Zeroes and forgets any material this authenticator holds.
     */
    void close();
}
