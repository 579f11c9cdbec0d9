package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** TREE_CONNECT response. */
public class Smb2TreeConnectResponse extends Smb2Response {

    public int shareType, shareFlags, capabilities, maximalAccess;

    public Smb2TreeConnectResponse() { super(3); }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(16).writeByte(shareType).writeByte(0).writeInt(shareFlags).writeInt(capabilities)
                .writeInt(maximalAccess);
    }
}
