package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** SESSION_SETUP response. */
public class Smb2SessionSetupResponse extends Smb2Response {

    public int sessionFlags;
    public byte[] securityBuffer;

    public Smb2SessionSetupResponse() { super(1); }

    @Override
    public void encodeBody(Buf b) {
        byte[] sec = orEmpty(securityBuffer);
        int base = b.position();
        b.writeShort(9).writeShort(sessionFlags).writeShort(sec.length == 0 ? 0 : base + 8)
                .writeShort(sec.length);
        if (sec.length == 0) b.writeByte(0);
        else b.writeBytes(sec);
    }
}
