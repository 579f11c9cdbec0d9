package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/** FileBasicInformation (class 4). Times are Java times (ms since 1970); 0 and -1 keep their "unchanged" sense. */
public final class FileBasicInformation {

    public long creationTime, lastAccessTime, lastWriteTime, changeTime;
    public int fileAttributes;

    public static FileBasicInformation decode(byte[] data) {
        if (data == null || data.length < 36) throw new Smb2DecodeException("FileBasicInformation is 40 bytes");
        Buf b = new Buf(data);
        FileBasicInformation f = new FileBasicInformation();
        f.creationTime = Buf.fromFileTime(b.readLong());
        f.lastAccessTime = Buf.fromFileTime(b.readLong());
        f.lastWriteTime = Buf.fromFileTime(b.readLong());
        f.changeTime = Buf.fromFileTime(b.readLong());
        f.fileAttributes = b.readInt();
        return f;
    }
}
