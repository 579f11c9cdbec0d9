package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** TREE_CONNECT request. */
public class Smb2TreeConnectRequest extends Smb2Request {

    public int flags;
    public String path;

    public Smb2TreeConnectRequest() { super(3); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 9);
        flags = b.readUShort();
        int offset = b.readUShort();
        int length = b.readUShort();
        path = utf16(b, offset, length);
    }
}
