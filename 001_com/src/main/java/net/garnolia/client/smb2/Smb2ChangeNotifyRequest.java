package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** CHANGE_NOTIFY request. */
public class Smb2ChangeNotifyRequest extends Smb2Request {

    public int flags, outputBufferLength, completionFilter;
    public byte[] fileId;

    public Smb2ChangeNotifyRequest() { super(15); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 32);
        flags = b.readUShort();
        outputBufferLength = b.readInt();
        fileId = b.readBytes(16);
        completionFilter = b.readInt();
    }
}
