/*
 * Runs the server side of one NTLM logon as a two-call state machine. The first accept checks the
 * NEGOTIATE token, takes an 8-byte server challenge (fresh or fixed) and returns an encoded
 * CHALLENGE. The second accept decodes the AUTHENTICATE and sends it down one of three paths: an
 * anonymous logon, a guest logon for an unknown account, or a password-verified logon. The raw
 * NEGOTIATE and CHALLENGE bytes and the server challenge are kept between the two calls because
 * the NT proof and the MIC checks need them. Every refusal goes through fail, which moves the
 * state to FAILED so that no later token is processed.
 */
package net.garnolia.server.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnolia.client.auth.ntlm.NtlmAuthenticateMessage;
import net.garnolia.client.auth.ntlm.NtlmAvPair;
import net.garnolia.client.auth.ntlm.NtlmChallengeMessage;
import net.garnolia.client.auth.ntlm.NtlmFlags;
import net.garnolia.client.auth.ntlm.NtlmNegotiateMessage;
import net.garnolia.client.auth.ntlm.NtlmV2;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Rc4;
import net.garnolia.client.util.FileTimes;
import net.garnolia.client.util.SmbLog;

/**
 * The server half of MS-NLMP, used to authenticate SMB 3 sessions.
 *
 * <p>
 * Each instance hosts one authentication exchange and is driven as a
 * {@link SmbServerAuthenticator}: {@link #accept(byte[])} consumes the
 * client's NEGOTIATE and AUTHENTICATE messages in turn, returning the
 * CHALLENGE the first time and the logon outcome the second.
 *
 * <p>
 * Only NTLMv2 responses are accepted; an NTLMv1 response is refused. The MIC
 * is verified whenever the AUTHENTICATE message carries one, and a message
 * whose NTLMv2 blob announces a MIC in {@code MsvAvFlags} but which carries
 * none is rejected.
 *
 * <p>
 * Anonymous logons are honoured only when the registry allows them, and an
 * account the registry does not know logs on as guest only when the registry
 * allows guests. Neither session carries a session key.
 *
 * @see SmbAuthResult
 */
public final class NtlmServerAuthenticator implements SmbServerAuthenticator {

    /**
     * Shared by all instances. Every failure reason is logged at debug level, and completed
     * anonymous and guest sessions are logged at info.
     */
    private static final SmbLog LOG = SmbLog.of(NtlmServerAuthenticator.class);

    /** The largest SESSION_SETUP security buffer this authenticator will accept. */
    public static final int MAX_TOKEN_SIZE = 64 * 1024;

    /** The size of an NT proof string, which opens every NTLMv2 response: 16 bytes. */
    private static final int NT_PROOF_SIZE = 16;

    /**
     * The smallest NTLMv2 blob checked for AV pairs: the 28-byte fixed prefix
     * and the 4-byte trailer.
     */
    private static final int MIN_BLOB_SIZE = 28 + 4;

    /** The byte offset of the AV pairs within an NTLMv2 blob. */
    private static final int BLOB_TARGET_INFO_OFFSET = 28;

    /** STATUS_INVALID_PARAMETER as a signed int. */
    private static final int STATUS_INVALID_PARAMETER = 0xC000000D;

    /** STATUS_LOGON_FAILURE as a signed int. */
    private static final int STATUS_LOGON_FAILURE = 0xC000006D;

    /**
     * These are the values of state, in the order accept moves through them. FAILED is reached
     * from any state through fail, and from INIT or NEGOTIATED through close.
     */
    private static final int INIT = 0;
    private static final int NEGOTIATED = 1;
    private static final int COMPLETE = 2;
    private static final int FAILED = 3;

    /** Where the logon's accounts come from. Immutable after construction. */
    private final SmbUserRegistry users;

    /**
     * The NETBIOS domain name put in the CHALLENGE's TargetInfo, as set with
     * {@link #names}.
     */
    private String netbiosDomain = "WORKGROUP";

    /**
     * The NETBIOS computer name put in the CHALLENGE's TargetInfo, as set with
     * {@link #names}.
     */
    private String netbiosComputer = "SMB3";

    /**
     * The DNS domain name put in the CHALLENGE's TargetInfo, as set with
     * {@link #names}.
     */
    private String dnsDomain = "workgroup";

    /**
     * The DNS computer name put in the CHALLENGE's TargetInfo, as set with
     * {@link #names}.
     */
    private String dnsComputer = "smb3";

    /**
     * The TargetName put in the CHALLENGE, or null to send the netbios domain name, as set with
     * {@link #targetName}.
     */
    private String targetName;

    /**
     * The Server Challenge to be set in the CHALLENGE message, as set with
     * {@link #fixedServerChallenge}.
     */
    private byte[] fixedChallenge;

    /**
     * This authentication's state — init, negotiated, complete, or failed —
     * which selects what the next call does.
     */
    private int state = INIT;

    /**
     * The NEGOTIATE token as received, kept verbatim: the MIC is a hash over
     * the wire bytes, so the exchange must not be re-encoded.
     */
    private byte[] negotiateRaw;

    /**
     * The CHALLENGE token as sent, kept verbatim for the MIC like
     * {@link #negotiateRaw}.
     */
    private byte[] challengeRaw;

    /** The 8-byte Server Challenge this authentication issued, kept back for the NT proof. */
    private byte[] serverChallenge;

    /** The AUTHENTICATE message's NegotiateFlags, as exposed by {@link #negotiatedFlags()}. */
    private int authenticateFlags;

    /**
     * The established session key: null until {@linkplain #isComplete complete},
     * and null for an anonymous or guest session.
     */
    private byte[] sessionKey;

    /**
     * The logged-on principal: null until {@linkplain #isComplete complete}.
     */
    private SmbPrincipal principal;

    /**
     * Builds a server authenticator that logs users on from {@code users}.
     *
     * @throws IllegalArgumentException if {@code users} is null
     */
    public NtlmServerAuthenticator(final SmbUserRegistry users) {
        // Every AUTHENTICATE path calls into the registry, so a null registry is refused here at
        // construction.
        if (users == null) {
            throw new IllegalArgumentException("a user registry is required");
        }
        this.users = users;
    }

    /**
     * Builds a server authenticator that logs users on from {@code users},
     * advertised under the given NETBIOS and DNS names.
     */
    public NtlmServerAuthenticator(final SmbUserRegistry users, final String netbiosDomain, final String netbiosComputer, final String dnsDomain, final String dnsComputer) {
        this(users);
        // Delegates to names, so a null or empty argument keeps the built-in default, such as
        // WORKGROUP for the NETBIOS domain.
        names(netbiosDomain, netbiosComputer, dnsDomain, dnsComputer);
    }

    /**
     * Sets the names put in the CHALLENGE's TargetInfo. A null or empty name
     * keeps the current one.
     */
    public NtlmServerAuthenticator names(final String netbiosDomain, final String netbiosComputer, final String dnsDomain, final String dnsComputer) {
        // Each name is checked on its own, so names(null, "HOST", null, null) changes only the
        // NETBIOS computer name.
        if (netbiosDomain != null && !netbiosDomain.isEmpty()) {
            this.netbiosDomain = netbiosDomain;
        }
        if (netbiosComputer != null && !netbiosComputer.isEmpty()) {
            this.netbiosComputer = netbiosComputer;
        }
        if (dnsDomain != null && !dnsDomain.isEmpty()) {
            this.dnsDomain = dnsDomain;
        }
        if (dnsComputer != null && !dnsComputer.isEmpty()) {
            this.dnsComputer = dnsComputer;
        }
        return this;
    }

    /** Sets the TargetName. Leave unset to send the netbios domain name. */
    public NtlmServerAuthenticator targetName(final String name) {
        // Null is stored as given, and acceptNegotiate then sends netbiosDomain instead. An empty
        // string is not null, so it is stored and sent as an empty TargetName.
        this.targetName = name;
        return this;
    }

    /**
     * Issues a fixed 8-byte Server Challenge rather than a fresh random one;
     * null returns to random challenges.
     */
    public NtlmServerAuthenticator fixedServerChallenge(final byte[] challenge) {
        // Only the length is checked: a 7- or 9-byte array throws, while null clears the setting.
        if (challenge != null && challenge.length != 8) {
            throw new IllegalArgumentException("the server challenge is " + 8 + " bytes, not " + challenge.length);
        }
        // Stored as a copy, so later writes to the caller's array do not change the challenge.
        // acceptNegotiate clones it again for each exchange.
        this.fixedChallenge = challenge == null ? null : challenge.clone();
        return this;
    }

    /**
     * Consumes one client SecurityBuffer: the NEGOTIATE first, then the
     * AUTHENTICATE. A runtime exception from a malformed token becomes a
     * failure.
     */
    @Override
    public SmbAuthResult accept(final byte[] token) {
        try {
            // Dispatch depends on state alone. Each handler then confirms the message type itself,
            // so a token that arrives out of turn is refused rather than misread.
            switch (this.state) {
            case INIT:
                return this.acceptNegotiate(token);
            case NEGOTIATED:
                return this.acceptAuthenticate(token);
            case COMPLETE:
                // fail moves the state from COMPLETE to FAILED here. After this, isComplete is
                // false, while principal keeps its value.
                return this.fail(STATUS_INVALID_PARAMETER, "a further security buffer arrived after authentication completed");
            default:
                // Reached only in FAILED, because the other three states have their own cases.
                return this.fail(STATUS_LOGON_FAILURE, "this authentication has already failed and cannot be resumed");
            }
        } catch (final RuntimeException e) {
            // Any runtime exception from decoding or building a message ends the exchange with
            // STATUS_INVALID_PARAMETER and leaves the state FAILED. This includes an
            // IllegalArgumentException from SmbAuthResult.success.
            NtlmServerAuthenticator.LOG.debug("NTLM acceptor rejected a malformed token: {0}", String.valueOf(e));
            return this.fail(STATUS_INVALID_PARAMETER, "malformed security token: " + e);
        }
    }

    /**
     * The NEGOTIATE half: answer with the CHALLENGE, or refuse the session.
     */
    private SmbAuthResult acceptNegotiate(final byte[] token) {
        // Size is checked before the message type is read, so an empty token or one over 64 KiB
        // never reaches the decoder.
        final SmbAuthResult bad = this.checkSize(token);
        if (bad != null) {
            return bad;
        }

        final byte[] mechToken = token;

        // A negative value means the token is not an NTLMSSP token at all. The refusal below
        // reports that case apart from a wrong message type.
        final int type = NtlmFlags.messageType(mechToken);
        // 1 is the NEGOTIATE message type
        if (type != 1) {
            return this.fail(STATUS_INVALID_PARAMETER, "expected an NTLM NEGOTIATE message but found "
                    + (type < 0 ? "no NTLMSSP token" : "message type " + type));
        }

        final NtlmNegotiateMessage negotiate = NtlmNegotiateMessage.decode(mechToken);
        NtlmServerAuthenticator.LOG.debug("NTLM NEGOTIATE: {0}", negotiate);

        // NTLMSSP_NEGOTIATE_UNICODE
        if ((negotiate.flags & 0x00000001) == 0) {
            // No OEM-string path exists, so a client without Unicode is refused outright.
            return this.fail(STATUS_LOGON_FAILURE, "the client offered no Unicode support: " + NtlmFlags.describe(negotiate.flags));
        }
        // NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY
        if ((negotiate.flags & 0x00080000) == 0) {
            // Both flag checks fail with STATUS_LOGON_FAILURE, unlike the type check above, which
            // uses STATUS_INVALID_PARAMETER.
            return this.fail(STATUS_LOGON_FAILURE, "the client did not offer NTLM extended session security: " + NtlmFlags.describe(negotiate.flags));
        }

        // The decoded message's raw bytes are kept, not the token argument. verifiedLogon feeds
        // them, together with challengeRaw, into the MIC check.
        this.negotiateRaw = negotiate.raw;

        // A fresh array is taken for each exchange. A later fixedServerChallenge call therefore
        // cannot alter a challenge already issued, and the NT proof is checked against exactly the
        // bytes that were sent.
        this.serverChallenge = this.fixedChallenge != null ? this.fixedChallenge.clone() : Crypto.random(8);

        final NtlmChallengeMessage challenge = new NtlmChallengeMessage();
        // The fixed bits this server sets, plus whichever of the optional bits the client offered.
        // For example, a client offering only 0x00000010 gets 0x02898201 | 0x00000010 =
        // 0x02898211.
        challenge.flags = challengeFlags(negotiate.flags);
        challenge.serverChallenge = this.serverChallenge;
        // Unless targetName was set, the TargetName equals the NETBIOS domain, for example
        // WORKGROUP by default.
        challenge.targetName = this.targetName != null ? this.targetName : this.netbiosDomain;
        // TargetInfo is rebuilt for every CHALLENGE, so its timestamp pair carries the time of
        // this exchange.
        challenge.targetInfo = this.targetInfo();
        challenge.version = NtlmFlags.defaultVersion();
        // Encoded once and kept. The same bytes go to the client and later into the MIC, so they
        // must not be re-encoded.
        this.challengeRaw = challenge.encode();

        NtlmServerAuthenticator.LOG.debug("NTLM CHALLENGE: {0}", challenge);
        // The state advances only after every check above has passed. A refused NEGOTIATE
        // therefore leaves FAILED, not NEGOTIATED.
        this.state = NEGOTIATED;
        return SmbAuthResult.challenge(this.challengeRaw);
    }

    /**
     * The CHALLENGE's NegotiateFlags: the flags this server always sets, plus
     * those of a fixed set the client offered.
     *
     * @param clients
     *            the NEGOTIATE's flags
     */
    private int challengeFlags(final int clients) {
        // UNICODE | NTLM | ALWAYS_SIGN | TARGET_TYPE_DOMAIN | EXTENDED_SESSIONSECURITY | TARGET_INFO | VERSION
        final int flags = 0x02898201;
        // REQUEST_TARGET | SIGN | SEAL | ANONYMOUS | 128 | KEY_EXCH | 56, only as the client offered them
        return flags | (clients & 0xE0000834);
    }

    /**
     * This server's TargetInfo: the domain and computer names, and the server
     * time.
     */
    private byte[] targetInfo() {
        // The capacity of 5 covers the four name pairs and the timestamp. The pairs are encoded in
        // the order they are added here.
        final List<NtlmAvPair> pairs = new ArrayList<>(5);
        // AV ids: 2 NetBIOS domain, 1 NetBIOS computer, 4 DNS domain, 3 DNS computer
        pairs.add(NtlmAvPair.ofString(2, this.netbiosDomain));
        pairs.add(NtlmAvPair.ofString(1, this.netbiosComputer));
        pairs.add(NtlmAvPair.ofString(4, this.dnsDomain));
        pairs.add(NtlmAvPair.ofString(3, this.dnsComputer));
        // The current time from FileTimes.now(), read at the moment the CHALLENGE is built.
        pairs.add(NtlmAvPair.ofTimestamp(FileTimes.now()));
        return NtlmAvPair.encode(pairs);
    }

    /** The AUTHENTICATE half: verify the logon and set the principal and key. */
    private SmbAuthResult acceptAuthenticate(final byte[] token) {
        // Same size limits as for the NEGOTIATE. A refusal here also ends the exchange for good.
        final SmbAuthResult bad = this.checkSize(token);
        if (bad != null) {
            return bad;
        }

        final byte[] mechToken = token;

        // As in acceptNegotiate, a negative type means no NTLMSSP token, and a NEGOTIATE sent
        // twice is reported as message type 1.
        final int type = NtlmFlags.messageType(mechToken);
        // 3 is the AUTHENTICATE message type
        if (type != 3) {
            return this.fail(STATUS_INVALID_PARAMETER, "expected an NTLM AUTHENTICATE message but found "
                    + (type < 0 ? "no NTLMSSP token" : "message type " + type));
        }

        final NtlmAuthenticateMessage auth = NtlmAuthenticateMessage.decode(mechToken);
        // Recorded before any check, so negotiatedFlags reports the client's flags even when the
        // logon is then refused.
        this.authenticateFlags = auth.flags;
        NtlmServerAuthenticator.LOG.debug("NTLM AUTHENTICATE: {0}", auth);

        // Tested before the user-name check, because an anonymous AUTHENTICATE usually has an
        // empty user name. When the ANONYMOUS flag is set, even a named user takes this path.
        if (NtlmServerAuthenticator.isAnonymous(auth)) {
            return this.anonymousLogon();
        }
        // An empty name reaches this point only when the ANONYMOUS flag is clear and an NT
        // response is present.
        if (auth.userName == null || auth.userName.isEmpty()) {
            // An AUTHENTICATE that names no user and is not anonymous verifies nothing.
            return this.fail(STATUS_LOGON_FAILURE, "the AUTHENTICATE message asserts no user name and is not an anonymous logon");
        }

        // The registry receives the client's domain and user strings unchanged. The returned array
        // is zeroed on every non-null path below.
        final byte[] ntHash = this.users.ntHash(auth.domainName, auth.userName);
        // A null hash goes to guestLogon, and no NT response is checked on that path.
        if (ntHash == null) {
            // Unknown accounts give way to the guest logon.
            return this.guestLogon(auth);
        }
        // A hash of the wrong length is wiped and refused before any key is derived. For example,
        // a 20-byte array fails with a message naming 20 bytes.
        if (ntHash.length != 16) {
            Arrays.fill(ntHash, (byte) 0);
            return this.fail(STATUS_LOGON_FAILURE, "the user registry returned a " + ntHash.length + "-byte NT hash for " + auth.domainName
                    + "/" + auth.userName + "; an NT hash is " + 16 + " bytes");
        }
        try {
            return this.verifiedLogon(auth, ntHash);
        } finally {
            // Wipe the hash whatever the outcome.
            Arrays.fill(ntHash, (byte) 0);
        }
    }

    /**
     * True when this AUTHENTICATE is an anonymous logon: the
     * {@code ANONYMOUS} flag, or an empty user name with no NT response.
     */
    private static boolean isAnonymous(final NtlmAuthenticateMessage auth) {
        // NTLMSSP_NEGOTIATE_ANONYMOUS
        if ((auth.flags & 0x00000800) != 0) {
            // With this flag set, the user name and NT response are not looked at.
            return true;
        }
        // Without the flag, both conditions must hold. An empty user with a 24-byte NT response is
        // not anonymous, and acceptAuthenticate refuses it at its user-name check.
        final boolean noUser = auth.userName == null || auth.userName.isEmpty();
        final boolean noResponse = auth.ntChallengeResponse == null || auth.ntChallengeResponse.length == 0;
        return noUser && noResponse;
    }

    /** The null-session logon, honoured only when the registry allows anonymous. */
    private SmbAuthResult anonymousLogon() {
        // Whether this is allowed depends on registry policy alone. No response or key is verified
        // on this path.
        if (!this.users.allowAnonymous()) {
            return this.fail(STATUS_LOGON_FAILURE, "an anonymous logon was attempted but the registry does not allow one");
        }
        // The session key is cleared, and success receives null for it, so the result reports an
        // unkeyed session.
        this.principal = SmbPrincipal.anonymous();
        this.sessionKey = null;
        this.state = COMPLETE;
        NtlmServerAuthenticator.LOG.info("SMB anonymous (null) session established");
        return SmbAuthResult.success(this.principal, null, null);
    }

    /** The guest logon for an account the registry does not know. */
    private SmbAuthResult guestLogon(final NtlmAuthenticateMessage auth) {
        // Guest logon needs the registry's allowGuest. Otherwise the unknown account is a plain
        // logon failure.
        if (!this.users.allowGuest()) {
            return this.fail(STATUS_LOGON_FAILURE, "no account named " + auth.domainName + "/" + auth.userName + " and guest logons are not allowed");
        }
        // The guest principal keeps the domain and user names the client sent, so the log line
        // below shows them.
        this.principal = SmbPrincipal.guest(auth.domainName, auth.userName);
        this.sessionKey = null;
        this.state = COMPLETE;
        // A guest session carries no session key.
        NtlmServerAuthenticator.LOG.info("SMB guest session for unknown account {0}; it cannot be signed or encrypted", this.principal.qualifiedName());
        return SmbAuthResult.success(this.principal, null, null);
    }

    /**
     * The general case: verify that the client proved possession of the
     * password behind {@code ntHash}, and derive the session key.
     */
    private SmbAuthResult verifiedLogon(final NtlmAuthenticateMessage auth, final byte[] ntHash) {
        // A missing response counts as empty, so it falls into the short-response refusal below.
        final byte[] nt = auth.ntChallengeResponse == null ? new byte[0] : auth.ntChallengeResponse;
        // 48 bytes: the NT proof string and the smallest NTLMv2 blob; 24 bytes is an NTLMv1 response
        if (nt.length < 48) {
            // A 24-byte response gets its own message. Any other length under 48, such as 40, is
            // reported as too short.
            final String what = nt.length == 24 ? "an NTLMv1 response, which this server does not accept"
                    : "a " + nt.length + "-byte NT response, too short to be NTLMv2";
            return this.fail(STATUS_LOGON_FAILURE, "the client sent " + what);
        }
        // The response key depends on the domain and user strings exactly as sent, as well as the
        // NT hash. A different domain string gives a different key and so a proof mismatch.
        final byte[] responseKey = NtlmV2.responseKey(auth.domainName, auth.userName, ntHash);
        // These are declared outside the try so that finally can zero whichever keys were created
        // before a return or an exception.
        byte[] sessionBaseKey = null;
        byte[] exportedKey = null;
        try {
            // Everything after the 16-byte proof is the blob. For a 48-byte response that is 32
            // bytes, which is exactly MIN_BLOB_SIZE.
            final byte[] blob = Arrays.copyOfRange(nt, NT_PROOF_SIZE, nt.length);
            // The proof is recomputed from the challenge this server issued, so a response
            // computed for any other challenge does not match.
            final byte[] expected = NtlmV2.ntProofStr(responseKey, this.serverChallenge, blob);
            if (!Crypto.constantTimeEquals(expected, 0, nt, 0, NT_PROOF_SIZE)) {
                return this.fail(STATUS_LOGON_FAILURE, "the NTLMv2 response for " + auth.domainName + "/" + auth.userName + " does not verify");
            }

            // This runs only after the proof has verified, so the blob's AV pairs are parsed only
            // from a response made with the account's key.
            final SmbAuthResult stripped = this.checkMicWasNotStripped(auth, blob);
            if (stripped != null) {
                return stripped;
            }
            // The session base key: HMAC-MD5 of the NT proof string under the response key.
            sessionBaseKey = Crypto.hmacMd5(responseKey, new byte[][]{ Arrays.copyOf(nt, NT_PROOF_SIZE) });
            // With NTLMSSP_NEGOTIATE_KEY_EXCH the session key is not the base key but the
            // client's random session key, RC4-encrypted under it.
            if ((auth.flags & 0x40000000) != 0) {
                final byte[] wrapped = auth.encryptedRandomSessionKey;
                // A wrapped key must be exactly 16 bytes. Both null and other lengths are refused,
                // with the length reported as 0 for null.
                if (wrapped == null || wrapped.length != 16) {
                    return this.fail(STATUS_LOGON_FAILURE, "the client set NTLMSSP_NEGOTIATE_KEY_EXCH but sent a "
                            + (wrapped == null ? 0 : wrapped.length) + "-byte EncryptedRandomSessionKey");
                }
                // RC4 under the session base key unwraps the client's random key, and that key
                // becomes the exported key.
                exportedKey = Rc4.crypt(sessionBaseKey, wrapped);
            } else {
                // A separate copy, so that finally zeroes two distinct arrays whichever branch
                // ran.
                exportedKey = sessionBaseKey.clone();
            }

            // The MIC, last — over the raw NEGOTIATE and CHALLENGE, under the exported key.
            if (auth.hasMic() && !auth.verifyMic(exportedKey, this.negotiateRaw, this.challengeRaw)) {
                // The MIC is checked only when present. A missing MIC that the blob announces was
                // already refused by checkMicWasNotStripped; a missing one the blob does not
                // announce is accepted.
                return this.fail(STATUS_LOGON_FAILURE, "the AUTHENTICATE message's MIC does not verify; the exchange was tampered with in transit");
            }

            // The registry is asked a second time, now for the principal. Having a hash but no
            // principal is a failure, even after every cryptographic check has passed.
            final SmbPrincipal who = this.users.principal(auth.domainName, auth.userName);
            if (who == null) {
                return this.fail(STATUS_LOGON_FAILURE, "the password for " + auth.domainName + "/" + auth.userName
                        + " verified, but the registry names no account for it");
            }
            this.principal = who;
            // Stored as a copy because finally zeroes exportedKey. The success result then copies
            // it once more.
            this.sessionKey = exportedKey.clone();
            this.state = COMPLETE;
            return SmbAuthResult.success(who, this.sessionKey, null);
        } finally {
            // Zero the derived key material whatever the outcome.
            Arrays.fill(responseKey, (byte) 0);
            if (sessionBaseKey != null) {
                Arrays.fill(sessionBaseKey, (byte) 0);
            }
            if (exportedKey != null) {
                Arrays.fill(exportedKey, (byte) 0);
            }
        }
    }

    /**
     * Fails an AUTHENTICATE that carries no MIC although its NTLMv2 blob
     * announces one in {@code MsvAvFlags}: the MIC was stripped.
     *
     * @param blob
     *            the NTLMv2 blob, as received.
     */
    private SmbAuthResult checkMicWasNotStripped(final NtlmAuthenticateMessage auth, final byte[] blob) {
        // A MIC that is present is verified later in verifiedLogon, so nothing needs checking
        // here.
        if (auth.hasMic()) {
            return null;
        }
        // A blob under MIN_BLOB_SIZE has no AV pairs to inspect. Called from verifiedLogon, the
        // blob is always at least 32 bytes, because of that method's 48-byte minimum.
        if (blob.length < NtlmServerAuthenticator.MIN_BLOB_SIZE) {
            return null;
        }
        // The AV pairs run from offset 28 up to the 4-byte trailer. For a 100-byte blob that is
        // bytes 28 to 95, 68 bytes in all; for a 32-byte blob it is empty.
        final byte[] info = Arrays.copyOfRange(blob, NtlmServerAuthenticator.BLOB_TARGET_INFO_OFFSET, blob.length - 4);
        final List<NtlmAvPair> pairs = NtlmAvPair.decode(info);

        // AV id 6 is MsvAvFlags; its bit 2 says a MIC is provided
        final NtlmAvPair flags = NtlmAvPair.find(pairs, 6);
        // Only the bit with value 2 is tested. A missing pair, or other bits set without it, lets
        // the message through.
        if (flags != null && (flags.asInt() & 2) != 0) {
            return this.fail(STATUS_LOGON_FAILURE,
                    "the client announced a MIC in its MsvAvFlags but the AUTHENTICATE message carries none; the MIC was stripped in transit");
        }
        return null;
    }

    /** Rejects an empty or oversized token; null when the size is acceptable. */
    private SmbAuthResult checkSize(final byte[] token) {
        if (token == null || token.length == 0) {
            return this.fail(STATUS_INVALID_PARAMETER, "the SESSION_SETUP security buffer is empty");
        }
        // The ceiling is inclusive: 65536 bytes pass and 65537 fail.
        if (token.length > NtlmServerAuthenticator.MAX_TOKEN_SIZE) {
            return this.fail(STATUS_INVALID_PARAMETER, "the SESSION_SETUP security buffer is " + token.length + " bytes; the ceiling is " + NtlmServerAuthenticator.MAX_TOKEN_SIZE);
        }
        return null;
    }

    /** Records the failure and returns it; a failure is final for this authenticator. */
    private SmbAuthResult fail(final int status, final String reason) {
        return this.fail(status, reason, null);
    }

    /**
     * Records the failure and returns it, carrying {@code token} out to the
     * client when there is one.
     */
    private SmbAuthResult fail(final int status, final String reason, final byte[] token) {
        // Every refusal runs through here, which makes a failure final: any later accept reaches
        // only its default case.
        this.state = FAILED;
        NtlmServerAuthenticator.LOG.debug("NTLM acceptor: {0}", reason);
        return token == null ? SmbAuthResult.failure(status, reason) : SmbAuthResult.failure(status, reason, token);
    }

    /** True once the logon has completed. */
    public boolean isComplete() {
        return this.state == COMPLETE;
    }

    /** True once the exchange has failed. */
    public boolean isFailed() {
        return this.state == FAILED;
    }

    /**
     * The logged-on principal: null until {@linkplain #isComplete complete}. It
     * is an anonymous or guest principal for the corresponding sessions, the
     * authenticated one otherwise.
     */
    public SmbPrincipal principal() {
        return this.principal;
    }

    /**
     * A copy of the session key. Null for an anonymous or guest session, and
     * until the logon completes.
     */
    public byte[] sessionKey() {
        // Returns a copy, so a caller that wipes or edits it leaves this field intact. Only close
        // zeroes the field.
        return this.sessionKey == null ? null : this.sessionKey.clone();
    }

    /** The AUTHENTICATE message's NegotiateFlags, or 0 until the AUTHENTICATE arrives. */
    public int negotiatedFlags() {
        return this.authenticateFlags;
    }

    /**
     * The 8-byte Server Challenge this authentication issued, or null until the
     * NEGOTIATE arrives.
     */
    public byte[] serverChallenge() {
        return this.serverChallenge == null ? null : this.serverChallenge.clone();
    }

    /**
     * Zeroes the session key and forgets the exchange's challenge material.
     * Never touches {@link #users}.
     */
    @Override
    public void close() {
        // Zeroed in place before the reference is dropped. Copies already handed out through
        // sessionKey() or an SmbAuthResult are separate arrays and are not touched.
        if (this.sessionKey != null) {
            Arrays.fill(this.sessionKey, (byte) 0);
            this.sessionKey = null;
        }
        this.negotiateRaw = null;
        this.challengeRaw = null;
        this.serverChallenge = null;
        // A completed logon stays COMPLETE, so isComplete and principal still report it. An
        // unfinished one becomes FAILED, so any further accept fails with STATUS_LOGON_FAILURE.
        if (this.state != COMPLETE) {
            this.state = FAILED;
        }
    }

    @Override
    public String toString() {
        final String phase;
        switch (this.state) {
        case INIT:
            phase = "awaiting NEGOTIATE";
            break;
        case NEGOTIATED:
            phase = "awaiting AUTHENTICATE";
            break;
        case COMPLETE:
            // Every path that sets COMPLETE also sets principal, so it is non-null here.
            phase = "complete as " + this.principal.qualifiedName();
            break;
        default:
            phase = "failed";
            break;
        }
        return "NtlmServerAuthenticator[" + phase + ']';
    }
}
