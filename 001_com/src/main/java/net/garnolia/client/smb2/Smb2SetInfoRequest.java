package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** SET_INFO request. */
public class Smb2SetInfoRequest extends Smb2Request {

    public int infoType, fileInfoClass, additionalInformation;
    public byte[] fileId;
    public byte[] buffer;

    public Smb2SetInfoRequest() { super(17); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 33);
        infoType = b.readByte();
        fileInfoClass = b.readByte();
        int length = b.readInt();
        int offset = b.readUShort();
        b.readUShort();
        additionalInformation = b.readInt();
        fileId = b.readBytes(16);
        buffer = length == 0 ? new byte[0] : b.bytesAt(offset, length);
    }
}
