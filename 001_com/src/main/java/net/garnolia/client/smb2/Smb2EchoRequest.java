package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** ECHO request (no fields). */
public class Smb2EchoRequest extends Smb2Request {

    public Smb2EchoRequest() { super(13); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 4);
    }
}
