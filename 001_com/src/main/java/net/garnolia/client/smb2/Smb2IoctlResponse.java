package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** IOCTL response. */
public class Smb2IoctlResponse extends Smb2Response {

    public int ctlCode, flags;
    public byte[] fileId = new byte[16];
    public byte[] output;

    public Smb2IoctlResponse() { super(11); }

    @Override
    public void encodeBody(Buf b) {
        byte[] out = orEmpty(output);
        int dataOffset = b.position() + 48;
        b.writeShort(49).writeShort(0).writeInt(ctlCode).writeBytes(fileId, 0, 16)
                .writeInt(dataOffset).writeInt(0).writeInt(dataOffset).writeInt(out.length)
                .writeInt(flags).writeInt(0);
        b.writeBytes(out);
    }
}
