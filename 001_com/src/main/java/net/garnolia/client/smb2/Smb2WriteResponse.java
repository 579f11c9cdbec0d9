package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** WRITE response. */
public class Smb2WriteResponse extends Smb2Response {

    public int count, remaining;

    public Smb2WriteResponse() { super(9); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(17).writeShort(0).writeInt(count).writeInt(remaining).writeShort(0).writeShort(0);
    }
}
