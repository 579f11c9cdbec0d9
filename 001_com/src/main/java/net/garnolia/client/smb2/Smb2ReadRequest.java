package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** READ request. */
public class Smb2ReadRequest extends Smb2Request {

    public int flags, length, minimumCount, channel, remainingBytes;
    public long offset;
    public byte[] fileId;

    public Smb2ReadRequest() { super(8); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 49);
        b.readByte();
        flags = b.readByte();
        length = b.readInt();
        offset = b.readLong();
        fileId = b.readBytes(16);
        minimumCount = b.readInt();
        channel = b.readInt();
        remainingBytes = b.readInt();
    }
}
