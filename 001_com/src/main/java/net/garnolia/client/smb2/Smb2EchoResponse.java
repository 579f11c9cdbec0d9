package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** Echo response (no fields). */
public class Smb2EchoResponse extends Smb2Response {

    public Smb2EchoResponse() { super(13); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(4).writeShort(0);
    }
}
