package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** Logoff response (no fields). */
public class Smb2LogoffResponse extends Smb2Response {

    public Smb2LogoffResponse() { super(2); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(4).writeShort(0);
    }
}
