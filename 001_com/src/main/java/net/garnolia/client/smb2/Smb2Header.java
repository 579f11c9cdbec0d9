package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** The 64-byte SMB2 packet header (sync or async form). */
public final class Smb2Header {

    private static final int SIZE = 64;
    public static final int FLAGS_SERVER_TO_REDIR = 0x1;
    public static final int FLAGS_ASYNC_COMMAND = 0x2;
    public static final int FLAGS_SIGNED = 0x8;

    public int command, creditCharge, status, credits, flags, nextCommand, treeId;
    public long messageId, asyncId, sessionId;
    public byte[] signature = new byte[16];

    public Smb2Header(int command) {
        this.command = command;
    }

    public static boolean looksLikeSmb2(byte[] b) {
        return b != null && b.length >= 4 && (b[0] & 0xFF) == 0xFE && b[1] == 'S' && b[2] == 'M' && b[3] == 'B';
    }

    public static Smb2Header decode(Buf b) {
        if (b.readInt() != 0x424D53FE) throw new Smb2DecodeException("not an SMB2 header");
        if (b.readUShort() != SIZE) throw new Smb2DecodeException("header StructureSize is not 64");
        Smb2Header h = new Smb2Header(0);
        h.creditCharge = b.readUShort();
        h.status = b.readInt();
        h.command = b.readUShort();
        h.credits = b.readUShort();
        h.flags = b.readInt();
        h.nextCommand = b.readInt();
        h.messageId = b.readLong();
        if ((h.flags & FLAGS_ASYNC_COMMAND) != 0) {
            h.asyncId = b.readLong();
        } else {
            b.readInt();
            h.treeId = b.readInt();
        }
        h.sessionId = b.readLong();
        h.signature = b.readBytes(16);
        return h;
    }

    public void encode(Buf b) {
        b.writeInt(0x424D53FE).writeShort(SIZE).writeShort(creditCharge).writeInt(status).writeShort(command)
                .writeShort(credits).writeInt(flags).writeInt(nextCommand).writeLong(messageId);
        if ((flags & FLAGS_ASYNC_COMMAND) != 0) b.writeLong(asyncId);
        else b.writeInt(0).writeInt(treeId);
        b.writeLong(sessionId);
        b.writeBytes(signature != null && signature.length == 16 ? signature : new byte[16]);
    }

    public boolean isResponse() { return (flags & FLAGS_SERVER_TO_REDIR) != 0; }

    public boolean isSigned() { return (flags & FLAGS_SIGNED) != 0; }

    public boolean isAsync() { return (flags & FLAGS_ASYNC_COMMAND) != 0; }

    @Override
    public String toString() {
        return "[" + Smb2Command.name(command) + " mid=" + messageId + " status=" + NtStatus.name(status)
                + " credits=" + credits + " flags=0x" + Integer.toHexString(flags)
                + (isAsync() ? " async=0x" + Long.toHexString(asyncId) : " tid=" + treeId)
                + " sid=0x" + Long.toHexString(sessionId) + "]";
    }
}
