package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.garnolia.client.util.Buf;

/** A CREATE context: a (usually four-letter) ASCII name and its data. */
public final class Smb2CreateContext {

    public final String name;
    public byte[] data;

    public Smb2CreateContext(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public boolean is(String wanted) {
        return name.equals(wanted);
    }

    /** The chain of contexts at an offset of a message. */
    static List<Smb2CreateContext> decodeChain(Buf b, int offset, int length) {
        List<Smb2CreateContext> out = new ArrayList<>();
        int at = offset;
        int end = offset + length;
        while (at < end) {
            Buf c = new Buf(b.bytesAt(at, end - at));
            int next = c.readInt();
            int nameOffset = c.readUShort();
            int nameLength = c.readUShort();
            c.readUShort();
            int dataOffset = c.readUShort();
            int dataLength = c.readInt();
            String name = new String(c.bytesAt(nameOffset, nameLength), StandardCharsets.ISO_8859_1);
            byte[] data = dataLength == 0 ? new byte[0] : c.bytesAt(dataOffset, dataLength);
            out.add(new Smb2CreateContext(name, data));
            if (next == 0) break;
            if (next < 16) throw new Smb2DecodeException("create context Next " + next);
            at += next;
        }
        return out;
    }

    /** Writes a chain of contexts at the buffer's position, which must be 8-aligned. */
    static void encodeChain(Buf b, List<Smb2CreateContext> contexts) {
        for (int i = 0; i < contexts.size(); i++) {
            Smb2CreateContext c = contexts.get(i);
            int start = b.position();
            byte[] name = c.name.getBytes(StandardCharsets.ISO_8859_1);
            byte[] data = c.data == null ? new byte[0] : c.data;
            int dataOffset = data.length == 0 ? 0 : align8(16 + name.length);
            b.writeInt(0).writeShort(16).writeShort(name.length).writeShort(0).writeShort(dataOffset)
                    .writeInt(data.length).writeBytes(name);
            if (data.length > 0) {
                b.writeZero(start + dataOffset - b.position());
                b.writeBytes(data);
            }
            if (i < contexts.size() - 1) {
                int pad = align8(b.position() - start) - (b.position() - start);
                b.writeZero(pad);
                b.writeIntAt(start, b.position() - start);
            }
        }
    }

    static int align8(int n) {
        return (n + 7) & ~7;
    }
}
