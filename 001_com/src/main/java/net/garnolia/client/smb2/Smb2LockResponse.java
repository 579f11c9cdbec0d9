package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** Lock response (no fields). */
public class Smb2LockResponse extends Smb2Response {

    public Smb2LockResponse() { super(10); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(4).writeShort(0);
    }
}
