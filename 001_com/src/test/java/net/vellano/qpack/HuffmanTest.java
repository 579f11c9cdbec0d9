package net.vellano.qpack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import net.sydavik.util.Bytes;

import org.junit.jupiter.api.Test;

/** The HPACK Huffman code that QPACK string literals use. */
class HuffmanTest {

    /** RFC 7541 C.4.1 to C.4.3: request header values, coded and decoded. */
    @Test
    void rfc7541AppendixC4Vectors() {
        String[][] vectors = {
            {"www.example.com", "f1e3c2e5f23a6ba0ab90f4ff"},
            {"no-cache", "a8eb10649cbf"},
            {"custom-key", "25a849e95ba97d7f"},
            {"custom-value", "25a849e95bb8e8b4bf"},
        };
        for (String[] v : vectors) {
            byte[] raw = v[0].getBytes(StandardCharsets.ISO_8859_1);
            assertEquals(v[1], Bytes.toHex(Huffman.encode(raw)), v[0]);
            assertArrayEquals(raw, Huffman.decode(Bytes.fromHex(v[1])), v[0]);
        }
    }

    @Test
    void everyOctetRoundTrips() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        assertArrayEquals(all, Huffman.decode(Huffman.encode(all)));
    }

    /** "a" is 00011; the rest of the octet must be EOS's leading 1s, at most 7 of them, and EOS itself never appears. */
    @Test
    void badPaddingAndEosAreRejected() {
        assertArrayEquals("a".getBytes(StandardCharsets.ISO_8859_1), Huffman.decode(Bytes.fromHex("1f")));
        assertThrows(IllegalArgumentException.class, () -> Huffman.decode(Bytes.fromHex("18")));
        assertThrows(IllegalArgumentException.class, () -> Huffman.decode(Bytes.fromHex("1fff")));
        assertThrows(IllegalArgumentException.class, () -> Huffman.decode(Bytes.fromHex("ffffffff")));
    }
}
