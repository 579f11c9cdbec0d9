package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** SetInfo response (no fields). */
public class Smb2SetInfoResponse extends Smb2Response {

    public Smb2SetInfoResponse() { super(17); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(2);
    }
}
