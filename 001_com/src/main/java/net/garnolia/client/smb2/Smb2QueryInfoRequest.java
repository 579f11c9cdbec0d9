package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** QUERY_INFO request. */
public class Smb2QueryInfoRequest extends Smb2Request {

    public int infoType, fileInfoClass, outputBufferLength, additionalInformation, flags;
    public byte[] fileId;
    public byte[] input;

    public Smb2QueryInfoRequest() { super(16); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 41);
        infoType = b.readByte();
        fileInfoClass = b.readByte();
        outputBufferLength = b.readInt();
        int inputOffset = b.readUShort();
        b.readUShort();
        int inputLength = b.readInt();
        additionalInformation = b.readInt();
        flags = b.readInt();
        fileId = b.readBytes(16);
        input = inputLength == 0 ? new byte[0] : b.bytesAt(inputOffset, inputLength);
    }
}
