package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** CLOSE response; times are Java times (ms since 1970). */
public class Smb2CloseResponse extends Smb2Response {

    public int flags, fileAttributes;
    public long creationTime, lastAccessTime, lastWriteTime, changeTime, allocationSize, endOfFile;

    public Smb2CloseResponse() { super(6); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(60).writeShort(flags).writeInt(0).writeFileTime(creationTime).writeFileTime(lastAccessTime)
                .writeFileTime(lastWriteTime).writeFileTime(changeTime).writeLong(allocationSize)
                .writeLong(endOfFile).writeInt(fileAttributes);
    }
}
