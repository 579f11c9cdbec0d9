package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.garnolia.client.util.Buf;

/** One AV_PAIR of an NTLM TargetInfo list. */
public final class NtlmAvPair {

    public static final int MSV_AV_EOL = 0;

    public final int id;
    public final byte[] value;

    public NtlmAvPair(int id, byte[] value) {
        this.id = id;
        this.value = value;
    }

    public static NtlmAvPair ofString(int id, String s) {
        return new NtlmAvPair(id, (s == null ? "" : s).getBytes(StandardCharsets.UTF_16LE));
    }

    public static NtlmAvPair ofTimestamp(long fileTime) {
        return new NtlmAvPair(7, new Buf(8).writeLong(fileTime).toBytes());
    }

    public int asInt() {
        return value.length < 4 ? 0 : new Buf(value).readInt();
    }

    /** The pairs followed by MsvAvEOL. */
    public static byte[] encode(List<NtlmAvPair> pairs) {
        Buf b = new Buf(128);
        for (NtlmAvPair p : pairs) b.writeShort(p.id).writeShort(p.value.length).writeBytes(p.value);
        return b.writeShort(MSV_AV_EOL).writeShort(0).toBytes();
    }

    /** Pairs up to MsvAvEOL or the end of the bytes. */
    public static List<NtlmAvPair> decode(byte[] data) {
        List<NtlmAvPair> out = new ArrayList<>();
        Buf b = new Buf(data);
        while (b.remaining() >= 4) {
            int id = b.readUShort();
            int len = b.readUShort();
            if (id == MSV_AV_EOL) break;
            out.add(new NtlmAvPair(id, b.readBytes(len)));
        }
        return out;
    }

    public static NtlmAvPair find(List<NtlmAvPair> pairs, int id) {
        for (NtlmAvPair p : pairs) if (p.id == id) return p;
        return null;
    }
}
