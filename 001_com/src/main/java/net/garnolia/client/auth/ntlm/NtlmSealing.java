package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Rc4;
import net.garnolia.client.util.Buf;

/**
 * NTLMSSP message signatures with extended session security (MS-NLMP 3.4.4.2), one direction each:
 * the server signs with the server-to-client keys and checks the client's with the client-to-server ones.
 */
public final class NtlmSealing {

    private final byte[] signKey;
    private final Rc4 sealHandle;
    private int seqNum;

    /** clientToServer picks the direction's magic constants. */
    public NtlmSealing(byte[] exportedKey, int flags, boolean clientToServer) {
        String dir = clientToServer ? "client-to-server" : "server-to-client";
        signKey = Crypto.md5(concat(exportedKey, magic("session key to " + dir + " signing key magic constant")));
        byte[] sealBase = (flags & 0x20000000) != 0 ? exportedKey
                : Arrays.copyOf(exportedKey, (flags & 0x80000000) != 0 ? 7 : 5);
        sealHandle = (flags & NtlmFlags.NEGOTIATE_KEY_EXCH) != 0
                ? new Rc4(Crypto.md5(concat(sealBase, magic("session key to " + dir + " sealing key magic constant"))))
                : null;
    }

    /** The 16-byte signature of the next message in this direction. */
    public byte[] sign(byte[] message) {
        byte[] seq = new Buf(4).writeInt(seqNum).toBytes();
        byte[] checksum = Arrays.copyOf(Crypto.hmacMd5(signKey, new byte[][] { seq, message }), 8);
        if (sealHandle != null) checksum = sealHandle.update(checksum);
        seqNum++;
        return new Buf(16).writeInt(1).writeBytes(checksum).writeBytes(seq).toBytes();
    }

    public boolean verify(byte[] message, byte[] signature) {
        byte[] expected = sign(message);
        return signature != null && signature.length == 16 && Crypto.constantTimeEquals(expected, 0, signature, 0, 16);
    }

    private static byte[] magic(String s) {
        return (s + "\0").getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
