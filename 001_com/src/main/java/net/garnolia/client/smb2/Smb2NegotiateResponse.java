package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;
import net.garnolia.client.util.Buf;

/** NEGOTIATE response. */
public class Smb2NegotiateResponse extends Smb2Response {

    public int securityMode, dialectRevision, capabilities, maxTransactSize, maxReadSize, maxWriteSize;
    public byte[] serverGuid = new byte[16];
    public long systemTime, serverStartTime;
    public byte[] securityBuffer;
    public List<Smb2NegotiateContext> contexts = new ArrayList<>();

    public Smb2NegotiateResponse() { super(0); }

    @Override
    public void encodeBody(Buf b) {
        byte[] sec = orEmpty(securityBuffer);
        int start = b.position();
        b.writeShort(65).writeShort(securityMode).writeShort(dialectRevision).writeShort(contexts.size())
                .writeBytes(serverGuid == null ? new byte[16] : serverGuid, 0, 16)
                .writeInt(capabilities).writeInt(maxTransactSize).writeInt(maxReadSize).writeInt(maxWriteSize)
                .writeFileTime(systemTime).writeFileTime(serverStartTime)
                .writeShort(start + 64).writeShort(sec.length);
        int contextOffsetAt = b.position();
        b.writeInt(0);
        b.writeBytes(sec);
        if (contexts.isEmpty()) {
            if (sec.length == 0) b.writeByte(0);
            return;
        }
        b.writeZero(Smb2CreateContext.align8(b.position()) - b.position());
        b.writeIntAt(contextOffsetAt, b.position());
        for (int i = 0; i < contexts.size(); i++) {
            Smb2NegotiateContext c = contexts.get(i);
            b.writeShort(c.type).writeShort(c.data.length).writeInt(0).writeBytes(c.data);
            if (i < contexts.size() - 1) b.writeZero(Smb2CreateContext.align8(b.position()) - b.position());
        }
    }
}
