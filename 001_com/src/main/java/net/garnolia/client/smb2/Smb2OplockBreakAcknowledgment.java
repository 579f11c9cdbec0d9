package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** OPLOCK_BREAK acknowledgment (the client's request answering a break notification). */
public class Smb2OplockBreakAcknowledgment extends Smb2Request {

    public int oplockLevel;
    public byte[] fileId;

    public Smb2OplockBreakAcknowledgment() { super(18); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 24);
        oplockLevel = b.readByte();
        b.readByte();
        b.readInt();
        fileId = b.readBytes(16);
    }
}
