package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** LOGOFF request (no fields). */
public class Smb2LogoffRequest extends Smb2Request {

    public Smb2LogoffRequest() { super(2); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 4);
    }
}
