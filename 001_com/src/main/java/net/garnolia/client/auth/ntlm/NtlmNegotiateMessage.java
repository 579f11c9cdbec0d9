package net.garnolia.client.auth.ntlm;

/** NTLM NEGOTIATE_MESSAGE (type 1). */
public final class NtlmNegotiateMessage {

    public int flags;
    public byte[] raw;

    public static NtlmNegotiateMessage decode(byte[] token) {
        if (NtlmFlags.messageType(token) != 1 || token.length < 16)
            throw new IllegalArgumentException("not an NTLM NEGOTIATE message");
        NtlmNegotiateMessage m = new NtlmNegotiateMessage();
        m.flags = NtlmFlags.intLe(token, 12);
        m.raw = token.clone();
        return m;
    }

    @Override
    public String toString() {
        return "NEGOTIATE " + NtlmFlags.describe(flags);
    }
}
