package net.garnolia.client.smb2.info;

import java.nio.charset.StandardCharsets;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/** FileRenameInformation (class 10), SMB2 form: ReplaceIfExists, 7 reserved, RootDirectory (8), name. */
public final class FileRenameInformation {

    public boolean replaceIfExists;
    public String fileName;

    public static FileRenameInformation decode(byte[] data) {
        if (data == null || data.length < 20) throw new Smb2DecodeException("FileRenameInformation is at least 20 bytes");
        Buf b = new Buf(data);
        FileRenameInformation f = new FileRenameInformation();
        f.replaceIfExists = b.readByte() != 0;
        b.position(16);
        int len = b.readInt();
        if (len < 0 || 20L + len > data.length) throw new Smb2DecodeException("FileNameLength " + len + " past the buffer");
        f.fileName = new String(data, 20, len, StandardCharsets.UTF_16LE);
        return f;
    }
}
