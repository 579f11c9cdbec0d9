package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;
import net.garnolia.client.util.Buf;

/** CREATE response; times are Java times (ms since 1970). */
public class Smb2CreateResponse extends Smb2Response {

    public int oplockLevel, flags, createAction, fileAttributes;
    public long creationTime, lastAccessTime, lastWriteTime, changeTime, allocationSize, endOfFile;
    public byte[] fileId = new byte[16];
    public List<Smb2CreateContext> contexts = new ArrayList<>();

    public Smb2CreateResponse() { super(5); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(89).writeByte(oplockLevel).writeByte(flags).writeInt(createAction)
                .writeFileTime(creationTime).writeFileTime(lastAccessTime).writeFileTime(lastWriteTime)
                .writeFileTime(changeTime).writeLong(allocationSize).writeLong(endOfFile)
                .writeInt(fileAttributes).writeInt(0).writeBytes(fileId, 0, 16);
        int offsetAt = b.position();
        b.writeInt(0).writeInt(0);
        if (contexts == null || contexts.isEmpty()) {
            b.writeByte(0);
            return;
        }
        int start = b.position();
        Smb2CreateContext.encodeChain(b, contexts);
        b.writeIntAt(offsetAt, start).writeIntAt(offsetAt + 4, b.position() - start);
    }
}
