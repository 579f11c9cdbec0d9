package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** An SMB2 request: the header plus a body decoded from the bytes after it. */
public abstract class Smb2Request {

    public final Smb2Header header;
    /** The whole message as received. */
    public byte[] raw;

    protected Smb2Request(int command) {
        this.header = new Smb2Header(command);
    }

    /** Decodes the body; b stands at offset 64 of the message and offsets in the body count from 0. */
    public abstract void decodeBody(Buf b);

    /** The UTF-16LE string of len bytes at an offset of the message. */
    protected static String utf16(Buf b, int offset, int len) {
        if (len == 0) return "";
        return new String(b.bytesAt(offset, len), java.nio.charset.StandardCharsets.UTF_16LE);
    }

    protected static void structureSize(Buf b, int expected) {
        int s = b.readUShort();
        if (s != expected) throw new Smb2DecodeException("StructureSize " + s + ", expected " + expected);
    }
}
