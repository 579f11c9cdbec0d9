package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** QUERY_INFO response. */
public class Smb2QueryInfoResponse extends Smb2Response {

    public byte[] buffer;

    public Smb2QueryInfoResponse() { super(16); }

    @Override
    public void encodeBody(Buf b) {
        byte[] out = orEmpty(buffer);
        int base = b.position();
        b.writeShort(9).writeShort(out.length == 0 ? 0 : base + 8).writeInt(out.length);
        if (out.length == 0) b.writeByte(0);
        else b.writeBytes(out);
    }
}
