package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** SESSION_SETUP request. */
public class Smb2SessionSetupRequest extends Smb2Request {

    public int flags, securityMode, capabilities;
    public long previousSessionId;
    public byte[] securityBuffer;

    public Smb2SessionSetupRequest() { super(1); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 25);
        flags = b.readByte();
        securityMode = b.readByte();
        capabilities = b.readInt();
        b.readInt();
        int offset = b.readUShort();
        int length = b.readUShort();
        previousSessionId = b.readLong();
        securityBuffer = length == 0 ? new byte[0] : b.bytesAt(offset, length);
    }
}
