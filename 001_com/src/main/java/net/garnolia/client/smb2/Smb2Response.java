package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** An SMB2 response: the header plus a body. */
public abstract class Smb2Response {

    public final Smb2Header header;

    protected Smb2Response(int command) {
        this.header = new Smb2Header(command);
    }

    /** Header and body; {@link Buf#limit()} is the encoded length. */
    public Buf encode() {
        Buf b = new Buf(256);
        header.encode(b);
        encodeBody(b);
        return b;
    }

    /** Responses are encoded here, never decoded: this side of the library only serves. */
    public void decodeBody(Buf b) {
        throw new UnsupportedOperationException(Smb2Command.name(header.command) + " responses are not decoded");
    }

    public abstract void encodeBody(Buf b);

    protected static byte[] orEmpty(byte[] b) {
        return b == null ? new byte[0] : b;
    }
}
