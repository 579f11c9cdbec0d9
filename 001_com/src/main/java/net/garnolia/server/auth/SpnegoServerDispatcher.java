package net.garnolia.server.auth;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.auth.ntlm.NtlmFlags;
import net.garnolia.client.auth.ntlm.NtlmSealing;
import net.garnolia.client.auth.spnego.Der;
import net.garnolia.client.auth.spnego.Oids;
import net.garnolia.client.util.SmbLog;

/**
 * The SPNEGO acceptor in front of the NTLM and Kerberos authenticators: it unwraps NegTokenInit and
 * NegTokenResp, hands the mechanism token to the chosen mechanism, wraps each answer in a NegTokenResp
 * and checks and produces the mechListMIC. A bare NTLMSSP token goes to NTLM as it is, and so do the
 * answers to it.
 */
public final class SpnegoServerDispatcher implements SmbServerAuthenticator {

    private static final SmbLog LOG = SmbLog.of(SpnegoServerDispatcher.class);

    private static final int STATUS_INVALID_PARAMETER = 0xC000000D;
    private static final int STATUS_LOGON_FAILURE = 0xC000006D;

    private static final int ACCEPT_COMPLETED = 0, ACCEPT_INCOMPLETE = 1, REJECT = 2;

    private final NtlmServerAuthenticator ntlm;
    private final KerberosServerAuthenticator krb5;

    /** The chosen mechanism's OID, once chosen. */
    private String mech;
    /** The client's MechTypeList as it encoded it, for the mechListMIC. */
    private byte[] mechTypes;
    /** Whether the exchange is bare NTLMSSP, not SPNEGO. */
    private boolean raw;
    private boolean firstReply = true;

    public SpnegoServerDispatcher(NtlmServerAuthenticator ntlm, KerberosServerAuthenticator krb5) {
        this.ntlm = ntlm;
        this.krb5 = krb5;
    }

    @Override
    public SmbAuthResult accept(byte[] token) {
        try {
            if (token == null || token.length == 0) {
                return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "the SESSION_SETUP security buffer is empty");
            }
            if (mech == null && NtlmFlags.messageType(token) > 0) {
                if (ntlm == null) return SmbAuthResult.failure(STATUS_LOGON_FAILURE, "NTLM is not enabled");
                raw = true;
                mech = Oids.NTLMSSP;
            }
            if (raw) return ntlm.accept(token);

            Der.Element outer = Der.decode(token);
            byte[] mechToken = null;
            byte[] mechListMic = null;
            if (outer.tag == 0x60) {
                // GSS InitialContextToken: SPNEGO OID, then [0] NegTokenInit.
                List<Der.Element> parts = Der.decodeAll(outer.content);
                if (parts.size() < 2 || !Oids.SPNEGO.equals(Oids.dotted(parts.get(0).content)) || parts.get(1).tag != 0xA0) {
                    return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "not a SPNEGO token");
                }
                List<String> offered = new ArrayList<>();
                for (Der.Element field : seq(parts.get(1))) {
                    if (field.tag == 0xA0) {
                        Der.Element list = Der.decode(field.content);
                        mechTypes = list.encoded;
                        for (Der.Element oid : list.children()) offered.add(Oids.dotted(oid.content));
                    } else if (field.tag == 0xA2) {
                        mechToken = Der.decode(field.content).content;
                    } else if (field.tag == 0xA3) {
                        mechListMic = Der.decode(field.content).content;
                    }
                }
                if (mech != null) return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "a second NegTokenInit");
                mech = choose(offered);
                if (mech == null) {
                    return SmbAuthResult.failure(STATUS_LOGON_FAILURE, "no offered mechanism is served: " + offered);
                }
                // An optimistic token for another mechanism than the one chosen is dropped.
                if (!mech.equals(offered.get(0)) && !(isKrb5(mech) && isKrb5(offered.get(0)))) mechToken = null;
                if (mechToken == null) {
                    return SmbAuthResult.challenge(negTokenResp(ACCEPT_INCOMPLETE, null, null));
                }
            } else if (outer.tag == 0xA1) {
                if (mech == null) return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "a NegTokenResp before any NegTokenInit");
                for (Der.Element field : seq(outer)) {
                    if (field.tag == 0xA2) mechToken = Der.decode(field.content).content;
                    else if (field.tag == 0xA3) mechListMic = Der.decode(field.content).content;
                }
                if (mechToken == null) return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "a NegTokenResp without a token");
            } else {
                return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "not a SPNEGO token");
            }
            return step(mechToken, mechListMic);
        } catch (RuntimeException e) {
            LOG.debug("SPNEGO acceptor rejected a malformed token: {0}", String.valueOf(e));
            return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "malformed SPNEGO token: " + e);
        }
    }

    /** One mechanism step, its answer wrapped. */
    private SmbAuthResult step(byte[] mechToken, byte[] clientMic) {
        boolean useNtlm = Oids.NTLMSSP.equals(mech);
        SmbAuthResult r = useNtlm ? ntlm.accept(mechToken) : krb5.accept(mechToken);
        if (r.isFailure()) {
            return SmbAuthResult.failure(r.status(), r.reason(), negTokenResp(REJECT, null, null));
        }
        if (r.isContinue()) {
            return SmbAuthResult.challenge(negTokenResp(ACCEPT_INCOMPLETE, r.token(), null));
        }
        byte[] ourMic = null;
        byte[] key = r.sessionKey();
        if (key != null && mechTypes != null) {
            if (useNtlm) {
                int flags = ntlm.negotiatedFlags();
                if (clientMic != null && !new NtlmSealing(key, flags, true).verify(mechTypes, clientMic)) {
                    return SmbAuthResult.failure(STATUS_LOGON_FAILURE, "the mechListMIC does not verify",
                            negTokenResp(REJECT, null, null));
                }
                ourMic = new NtlmSealing(key, flags, false).sign(mechTypes);
            } else if (clientMic != null) {
                if (!krb5.verifyMic(mechTypes, clientMic)) {
                    return SmbAuthResult.failure(STATUS_LOGON_FAILURE, "the mechListMIC does not verify",
                            negTokenResp(REJECT, null, null));
                }
                ourMic = krb5.mic(mechTypes);
            }
        }
        return SmbAuthResult.success(r.principal(), key, negTokenResp(ACCEPT_COMPLETED, r.token(), ourMic));
    }

    /** The first offered mechanism this server serves. */
    private String choose(List<String> offered) {
        for (String oid : offered) {
            if (Oids.NTLMSSP.equals(oid) && ntlm != null) return oid;
            if (isKrb5(oid) && krb5 != null) return oid;
        }
        return null;
    }

    private static boolean isKrb5(String oid) {
        return Oids.KRB5.equals(oid) || Oids.MS_KRB5.equals(oid);
    }

    /** The fields of a [n] { SEQUENCE { ... } } element. */
    private static List<Der.Element> seq(Der.Element tagged) {
        Der.Element s = Der.decode(tagged.content);
        if (s.tag != 0x30) throw new IllegalArgumentException("SPNEGO field is not a SEQUENCE");
        return s.children();
    }

    private byte[] negTokenResp(int negState, byte[] responseToken, byte[] mic) {
        List<byte[]> fields = new ArrayList<>(4);
        fields.add(Der.element(0xA0, Der.element(0x0A, new byte[] {(byte) negState})));
        if (firstReply && negState != REJECT) fields.add(Der.element(0xA1, Oids.encoded(mech)));
        firstReply = false;
        if (responseToken != null && responseToken.length > 0) {
            fields.add(Der.element(0xA2, Der.element(0x04, responseToken)));
        }
        if (mic != null) fields.add(Der.element(0xA3, Der.element(0x04, mic)));
        return Der.element(0xA1, Der.element(0x30, fields.toArray(new byte[0][])));
    }

    @Override
    public void close() {
        if (ntlm != null) ntlm.close();
        if (krb5 != null) krb5.close();
    }
}
