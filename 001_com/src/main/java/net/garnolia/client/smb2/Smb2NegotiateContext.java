package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** One SMB 3.1.1 negotiate context: a type and its data. */
public final class Smb2NegotiateContext {

    public static final int PREAUTH_INTEGRITY_CAPABILITIES = 1;
    public static final int ENCRYPTION_CAPABILITIES = 2;

    public int type;
    public byte[] data;

    public Smb2NegotiateContext(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /** SHA-512 with the given salt. */
    public static Smb2NegotiateContext preauthIntegrity(byte[] salt) {
        Buf b = new Buf(6 + salt.length).writeShort(1).writeShort(salt.length).writeShort(1).writeBytes(salt);
        return new Smb2NegotiateContext(PREAUTH_INTEGRITY_CAPABILITIES, b.toBytes());
    }

    public static Smb2NegotiateContext encryption(int[] ids) {
        Buf b = new Buf(2 + 2 * ids.length).writeShort(ids.length);
        for (int id : ids) b.writeShort(id);
        return new Smb2NegotiateContext(ENCRYPTION_CAPABILITIES, b.toBytes());
    }
}
