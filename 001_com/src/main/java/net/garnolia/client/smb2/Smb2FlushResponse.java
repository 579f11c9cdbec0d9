package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** Flush response (no fields). */
public class Smb2FlushResponse extends Smb2Response {

    public Smb2FlushResponse() { super(7); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(4).writeShort(0);
    }
}
