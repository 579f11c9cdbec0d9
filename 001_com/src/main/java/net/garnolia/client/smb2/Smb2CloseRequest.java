package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** CLOSE request. */
public class Smb2CloseRequest extends Smb2Request {

    public int flags;
    public byte[] fileId;

    public Smb2CloseRequest() { super(6); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 24);
        flags = b.readUShort();
        b.readInt();
        fileId = b.readBytes(16);
    }
}
