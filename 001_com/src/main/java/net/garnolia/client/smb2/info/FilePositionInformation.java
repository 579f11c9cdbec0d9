package net.garnolia.client.smb2.info;

import net.garnolia.client.util.Buf;

/** FilePositionInformation (class 14). */
public final class FilePositionInformation {

    public final long currentByteOffset;

    public FilePositionInformation(long currentByteOffset) {
        this.currentByteOffset = currentByteOffset;
    }

    public byte[] encode() {
        return new Buf(8).writeLong(currentByteOffset).toBytes();
    }
}
