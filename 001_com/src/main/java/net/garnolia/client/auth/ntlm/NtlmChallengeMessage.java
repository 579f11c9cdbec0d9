package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import net.garnolia.client.util.Buf;

/** NTLM CHALLENGE_MESSAGE (type 2). */
public final class NtlmChallengeMessage {

    public int flags;
    public String targetName;
    public byte[] serverChallenge;
    public byte[] targetInfo;
    public byte[] version;

    public byte[] encode() {
        byte[] name = targetName == null ? new byte[0] : targetName.getBytes(StandardCharsets.UTF_16LE);
        byte[] info = targetInfo == null ? new byte[0] : targetInfo;
        int nameAt = 56;
        int infoAt = nameAt + name.length;
        Buf b = new Buf(infoAt + info.length);
        b.writeBytes(NtlmFlags.SIGNATURE).writeInt(2)
                .writeShort(name.length).writeShort(name.length).writeInt(nameAt)
                .writeInt(flags).writeBytes(serverChallenge, 0, 8).writeZero(8)
                .writeShort(info.length).writeShort(info.length).writeInt(infoAt)
                .writeBytes(version != null ? version : new byte[8], 0, 8)
                .writeBytes(name).writeBytes(info);
        return b.toBytes();
    }

    @Override
    public String toString() {
        return "CHALLENGE " + NtlmFlags.describe(flags) + " target=" + targetName;
    }
}
