package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** TREE_DISCONNECT request (no fields). */
public class Smb2TreeDisconnectRequest extends Smb2Request {

    public Smb2TreeDisconnectRequest() { super(4); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 4);
    }
}
