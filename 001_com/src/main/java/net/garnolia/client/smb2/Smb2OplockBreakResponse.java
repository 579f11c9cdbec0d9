package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** OPLOCK_BREAK response to an acknowledgment. */
public class Smb2OplockBreakResponse extends Smb2Response {

    public int oplockLevel;
    public byte[] fileId = new byte[16];

    public Smb2OplockBreakResponse() { super(18); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(24).writeByte(oplockLevel).writeByte(0).writeInt(0).writeBytes(fileId, 0, 16);
    }
}
