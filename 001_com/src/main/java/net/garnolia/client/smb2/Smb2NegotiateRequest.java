package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;
import net.garnolia.client.util.Buf;

/** NEGOTIATE request. */
public class Smb2NegotiateRequest extends Smb2Request {

    public int[] dialects = new int[0];
    public int securityMode;
    public int capabilities;
    public byte[] clientGuid;
    public List<Smb2NegotiateContext> contexts = new ArrayList<>();

    public Smb2NegotiateRequest() { super(0); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 36);
        int count = b.readUShort();
        securityMode = b.readUShort();
        b.readUShort();
        capabilities = b.readInt();
        clientGuid = b.readBytes(16);
        int contextOffset = b.readInt();
        int contextCount = b.readUShort();
        b.readUShort();
        if (count == 0) throw new Smb2DecodeException("NEGOTIATE offers no dialect");
        dialects = new int[count];
        for (int i = 0; i < count; i++) dialects[i] = b.readUShort();
        boolean offers311 = false;
        for (int d : dialects) offers311 |= d == 0x0311;
        if (!offers311 || contextCount == 0) return;
        int at = contextOffset;
        for (int i = 0; i < contextCount; i++) {
            b.position(at);
            int type = b.readUShort();
            int len = b.readUShort();
            b.readInt();
            contexts.add(new Smb2NegotiateContext(type, b.readBytes(len)));
            at = Smb2CreateContext.align8(at + 8 + len);
        }
    }
}
