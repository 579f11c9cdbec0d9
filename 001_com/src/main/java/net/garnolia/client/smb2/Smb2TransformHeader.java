package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** The 52-byte SMB3 TRANSFORM_HEADER in front of an encrypted message. */
public final class Smb2TransformHeader {

    public byte[] signature = new byte[16];
    public byte[] nonce = new byte[16];
    public int originalMessageSize;
    public int flags;
    public long sessionId;

    public static boolean isTransformed(byte[] b) {
        return b != null && b.length >= 4 && (b[0] & 0xFF) == 0xFD && b[1] == 'S' && b[2] == 'M' && b[3] == 'B';
    }

    public static Smb2TransformHeader decode(Buf b) {
        if (b.readInt() != 0x424D53FD) throw new Smb2DecodeException("not a transform header");
        Smb2TransformHeader t = new Smb2TransformHeader();
        t.signature = b.readBytes(16);
        t.nonce = b.readBytes(16);
        t.originalMessageSize = b.readInt();
        b.readUShort();
        t.flags = b.readUShort();
        t.sessionId = b.readLong();
        return t;
    }

    public void encode(Buf b) {
        b.writeInt(0x424D53FD).writeBytes(signature).writeBytes(nonce).writeInt(originalMessageSize)
                .writeShort(0).writeShort(flags).writeLong(sessionId);
    }
}
