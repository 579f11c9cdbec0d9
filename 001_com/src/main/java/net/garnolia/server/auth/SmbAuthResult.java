/*
 * Immutable outcome of one authenticator step, built only through the challenge, success and
 * failure factories. Each factory fixes the kind and the NTSTATUS together, so the two always
 * agree. Byte arrays are cloned on the way in and on every read, so the internal session key array
 * is reachable only from this object. wipe zeroes that array without affecting copies already
 * handed out.
 */
package net.garnolia.server.auth;

import java.util.Arrays;

/**
 * The outcome of one step of a server-side authentication exchange: a token
 * to hand back to the client, a completed logon, or a failure. The token and
 * session key are copied in and out, and {@link #wipe()} zeroes the key.
 *
 * <p>
 * A continue carries STATUS_MORE_PROCESSING_REQUIRED, a success
 * STATUS_SUCCESS, and a failure the NTSTATUS code it was built with.
 * Guest and anonymous successes carry no session key.
 *
 * @see SmbServerAuthenticator
 */
public final class SmbAuthResult {

    /** The length of an NTLM session key: 16 bytes. */
    public static final int SESSION_KEY_SIZE = 16;

    /** The other session key length accepted: 32 bytes. */
    public static final int KERBEROS_KEY_SIZE = 32;

    /** STATUS_SUCCESS. */
    private static final int STATUS_SUCCESS = 0x00000000;

    /** STATUS_MORE_PROCESSING_REQUIRED, 0xC0000016 reinterpreted as signed. */
    private static final int STATUS_MORE_PROCESSING_REQUIRED = 0xC0000016;

    /**
     * state holds one of the three STATE_ values below, and status is the NTSTATUS reported with
     * it. reason is null for continues and successes.
     */
    private final int state;
    private final int status;
    private final byte[] token;
    private final SmbPrincipal principal;
    private final byte[] sessionKey;
    private final String reason;

    /**
     * These values are never exposed; isContinue, isSuccess and isFailure test them.
     */
    private static final int STATE_CONTINUE = 0;
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_FAILURE = 2;

    /**
     * Private, so the principal and key-length checks in success cannot be bypassed.
     */
    private SmbAuthResult(
            final int state, final int status, final byte[] token,
            final SmbPrincipal principal, final byte[] sessionKey, final String reason) {
        this.state = state;
        this.status = status;
        // Cloning here means a caller that zeroes its own array after the call does not alter this
        // result.
        this.token = token == null ? null : token.clone();
        this.principal = principal;
        this.sessionKey = sessionKey == null ? null : sessionKey.clone();
        this.reason = reason;
    }

    /**
     * The exchange is not finished: {@code token} is to be returned to the
     * client with STATUS_MORE_PROCESSING_REQUIRED.
     */
    public static SmbAuthResult challenge(final byte[] token) {
        // A continue carries no principal, key or reason, so principal() is null and reason() is
        // empty.
        return new SmbAuthResult(STATE_CONTINUE, STATUS_MORE_PROCESSING_REQUIRED, token, null, null, null);
    }

    /**
     * The logon completed.
     *
     * @param principal
     *            who logged on
     *
     * @param sessionKey
     *            the established session key, or null for a guest or
     *            anonymous session
     *
     * @param token
     *            the final token to return to the client, or null
     *
     * @throws IllegalArgumentException
     *             if {@code principal} is null, or if {@code sessionKey} is
     *             present but neither 16 nor 32 bytes
     */
    public static SmbAuthResult success(final SmbPrincipal principal, final byte[] sessionKey, final byte[] token) {
        if (principal == null) {
            throw new IllegalArgumentException("a successful authentication needs a principal");
        }
        // Null skips the length check, which is how guest and anonymous successes pass. A 16- or
        // 32-byte key passes, while a 20-byte key throws.
        if (sessionKey != null && sessionKey.length != SESSION_KEY_SIZE && sessionKey.length != KERBEROS_KEY_SIZE) {
            throw new IllegalArgumentException("the session key must be " + SESSION_KEY_SIZE + " or " + KERBEROS_KEY_SIZE
                    + " bytes, not " + sessionKey.length);
        }
        return new SmbAuthResult(STATE_SUCCESS, STATUS_SUCCESS, token, principal, sessionKey, null);
    }

    /**
     * The logon failed.
     *
     * @param ntStatus
     *            the NTSTATUS code to report
     *
     * @param reason
     *            why the logon failed; null becomes empty
     */
    public static SmbAuthResult failure(final int ntStatus, final String reason) {
        // Failures never carry a principal or key, so principal() and sessionKey() return null for
        // them.
        return new SmbAuthResult(STATE_FAILURE, ntStatus, null, null, null, reason == null ? "" : reason);
    }

    /**
     * The logon failed, returning {@code token} to the client alongside the
     * status.
     */
    public static SmbAuthResult failure(final int ntStatus, final String reason, final byte[] token) {
        // Same as the two-argument form, but with a copy of token for the client.
        return new SmbAuthResult(STATE_FAILURE, ntStatus, token, null, null, reason == null ? "" : reason);
    }

    /**
     * True when the exchange is not finished and the client must be sent
     * another token.
     */
    public boolean isContinue() {
        return this.state == STATE_CONTINUE;
    }

    /** True when the logon completed. */
    public boolean isSuccess() {
        return this.state == STATE_SUCCESS;
    }

    /** True when the logon failed. */
    public boolean isFailure() {
        return this.state == STATE_FAILURE;
    }

    /**
     * The status to report: 0 for a success, STATUS_MORE_PROCESSING_REQUIRED
     * for a continue, otherwise the failure's code.
     */
    public int status() {
        return this.status;
    }

    /**
     * The outbound token to return to the client, or null when there is
     * none.
     */
    public byte[] token() {
        // A new copy on every call, so editing it does not change what a later call returns.
        return this.token == null ? null : this.token.clone();
    }

    /**
     * The principal that logged on, or null when the logon did not complete.
     */
    public SmbPrincipal principal() {
        return this.principal;
    }

    /**
     * A copy of the established session key, or null when none was
     * established (a guest or anonymous session).
     */
    public byte[] sessionKey() {
        return this.sessionKey == null ? null : this.sessionKey.clone();
    }

    /** True when this result carries a session key. */
    public boolean hasSessionKey() {
        return this.sessionKey != null;
    }

    /** True when this is a guest logon. */
    public boolean isGuest() {
        // With a null principal, as for a continue or a failure, this reports false rather than
        // throwing.
        return this.principal != null && this.principal.isGuest();
    }

    /** True when this is an anonymous (null-session) logon. */
    public boolean isAnonymous() {
        return this.principal != null && this.principal.isAnonymous();
    }

    /** Why the logon failed; empty otherwise. */
    public String reason() {
        // Turns the null stored for continues and successes into an empty string.
        return this.reason == null ? "" : this.reason;
    }

    /** Zeroes the session key held by this result. */
    public void wipe() {
        // Only the internal array is zeroed. hasSessionKey stays true afterwards, and sessionKey()
        // then returns 16 or 32 zero bytes.
        if (this.sessionKey != null) {
            Arrays.fill(this.sessionKey, (byte) 0);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SmbAuthResult[");
        if (this.isContinue()) {
            sb.append("continue");
        } else if (this.isSuccess()) {
            // success refuses a null principal, so principal is non-null here.
            sb.append("success ").append(this.principal.qualifiedName());
            sb.append(this.hasSessionKey() ? ", keyed" : ", unkeyed");
        } else {
            // For example, status 0xC000006D prints as "failure 0xc000006d: " followed by the
            // reason, in lowercase hex.
            sb.append(String.format("failure 0x%08x: %s", this.status, this.reason()));
        }
        if (this.token != null) {
            // Only the token's length is printed, and the session key is never printed.
            sb.append(", token ").append(this.token.length).append(" bytes");
        }
        return sb.append(']').toString();
    }
}
