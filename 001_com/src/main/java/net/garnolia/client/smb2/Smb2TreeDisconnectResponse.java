package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** TreeDisconnect response (no fields). */
public class Smb2TreeDisconnectResponse extends Smb2Response {

    public Smb2TreeDisconnectResponse() { super(4); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(4).writeShort(0);
    }
}
