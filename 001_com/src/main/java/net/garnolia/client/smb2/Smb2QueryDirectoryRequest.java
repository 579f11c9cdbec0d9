package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** QUERY_DIRECTORY request. */
public class Smb2QueryDirectoryRequest extends Smb2Request {

    public int fileInformationClass, flags, fileIndex, outputBufferLength;
    public byte[] fileId;
    public String searchPattern;

    public Smb2QueryDirectoryRequest() { super(14); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 33);
        fileInformationClass = b.readByte();
        flags = b.readByte();
        fileIndex = b.readInt();
        fileId = b.readBytes(16);
        int offset = b.readUShort();
        int length = b.readUShort();
        outputBufferLength = b.readInt();
        searchPattern = utf16(b, offset, length);
    }
}
