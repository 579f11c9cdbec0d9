package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** FLUSH request. */
public class Smb2FlushRequest extends Smb2Request {

    public byte[] fileId;

    public Smb2FlushRequest() { super(7); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 24);
        b.readUShort();
        b.readInt();
        fileId = b.readBytes(16);
    }
}
