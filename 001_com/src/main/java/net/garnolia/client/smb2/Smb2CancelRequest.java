package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** CANCEL request (no fields; it names the request to cancel through its header). */
public class Smb2CancelRequest extends Smb2Request {

    public Smb2CancelRequest() { super(12); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 4);
    }
}
