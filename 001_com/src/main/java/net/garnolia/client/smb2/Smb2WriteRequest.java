package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** WRITE request; {@link #data} is the whole message and the payload starts at {@link #dataOffset}. */
public class Smb2WriteRequest extends Smb2Request {

    public int dataOffset, dataLength, channel, remainingBytes, flags;
    public long offset;
    public byte[] fileId;
    public byte[] data;

    public Smb2WriteRequest() { super(9); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 49);
        dataOffset = b.readUShort();
        dataLength = b.readInt();
        offset = b.readLong();
        fileId = b.readBytes(16);
        channel = b.readInt();
        remainingBytes = b.readInt();
        b.readUShort();
        b.readUShort();
        flags = b.readInt();
        data = b.array();
    }
}
