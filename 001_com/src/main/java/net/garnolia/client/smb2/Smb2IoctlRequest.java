package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** IOCTL request. */
public class Smb2IoctlRequest extends Smb2Request {

    public int ctlCode, maxInputResponse, maxOutputResponse, flags;
    public byte[] fileId;
    public byte[] input;

    public Smb2IoctlRequest() { super(11); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 57);
        b.readUShort();
        ctlCode = b.readInt();
        fileId = b.readBytes(16);
        int inputOffset = b.readInt();
        int inputCount = b.readInt();
        maxInputResponse = b.readInt();
        b.readInt();
        b.readInt();
        maxOutputResponse = b.readInt();
        flags = b.readInt();
        input = inputCount == 0 ? new byte[0] : b.bytesAt(inputOffset, inputCount);
    }
}
