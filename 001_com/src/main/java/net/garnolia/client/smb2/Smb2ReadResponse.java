package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** READ response. */
public class Smb2ReadResponse extends Smb2Response {

    public long dataRemaining;
    private byte[] data = new byte[0];
    private int dataOff, dataLen;

    public Smb2ReadResponse() { super(8); }

    public void setData(byte[] data, int off, int len) {
        this.data = data;
        this.dataOff = off;
        this.dataLen = len;
    }

    @Override
    public void encodeBody(Buf b) {
        int base = b.position();
        b.writeShort(17).writeByte(dataLen == 0 ? 0 : base + 16).writeByte(0).writeInt(dataLen)
                .writeInt((int) dataRemaining).writeInt(0);
        if (dataLen == 0) b.writeByte(0);
        else b.writeBytes(data, dataOff, dataLen);
    }
}
