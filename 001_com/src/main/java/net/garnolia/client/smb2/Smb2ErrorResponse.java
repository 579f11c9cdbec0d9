package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** The SMB2 ERROR response of any command (also the STATUS_PENDING interim answer). */
public class Smb2ErrorResponse extends Smb2Response {

    public Smb2ErrorResponse(int command) { super(command); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(9).writeByte(0).writeByte(0).writeInt(0).writeByte(0);
    }
}
