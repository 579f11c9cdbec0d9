package net.garnolia.client.smb2;

import java.util.List;
import net.garnolia.client.util.Buf;

/** CREATE request. */
public class Smb2CreateRequest extends Smb2Request {

    public int requestedOplockLevel, impersonationLevel, desiredAccess, fileAttributes, shareAccess,
            createDisposition, createOptions;
    public String name;
    public List<Smb2CreateContext> contexts;

    public Smb2CreateRequest() { super(5); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 57);
        b.readByte();
        requestedOplockLevel = b.readByte();
        impersonationLevel = b.readInt();
        b.readLong();
        b.readLong();
        desiredAccess = b.readInt();
        fileAttributes = b.readInt();
        shareAccess = b.readInt();
        createDisposition = b.readInt();
        createOptions = b.readInt();
        int nameOffset = b.readUShort();
        int nameLength = b.readUShort();
        int contextsOffset = b.readInt();
        int contextsLength = b.readInt();
        name = utf16(b, nameOffset, nameLength);
        if (contextsLength > 0) contexts = Smb2CreateContext.decodeChain(b, contextsOffset, contextsLength);
    }
}
