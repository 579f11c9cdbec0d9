package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;

/** FileDispositionInformation (class 13). */
public final class FileDispositionInformation {

    public boolean deletePending;

    public static FileDispositionInformation decode(byte[] data) {
        if (data == null || data.length < 1) throw new Smb2DecodeException("FileDispositionInformation is 1 byte");
        FileDispositionInformation f = new FileDispositionInformation();
        f.deletePending = data[0] != 0;
        return f;
    }
}
