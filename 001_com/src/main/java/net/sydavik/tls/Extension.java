/*
 * Encodes and decodes the TLS extensions the handshake uses. Factory methods write their typed
 * arguments in the wire layout, with big-endian length prefixes, and wrap the result with the
 * extension's type code. The read methods walk the same layout back through ByteReader slices,
 * each bounded by its outer length prefix. writeList reserves a two-byte list length, writes each
 * extension as type, length and data, and then backfills that length with patchU16. The records
 * override equals and hashCode so that byte arrays compare by content.
 */
package net.sydavik.tls;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sydavik.QuicException;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/**
 * A TLS 1.3 extension as a type code and its raw data.
 *
 * The data of the extensions the handshake messages need is written and read through the
 * helper methods of this class, so callers work with typed values (groups, key shares,
 * names) rather than raw bytes.
 */
public record Extension(int type, byte[] data) {

    public static Extension of(int type, byte[] data) {
        return new Extension(type, data);
    }

    // ----- extension list framing -----

    /** Writes a length-prefixed extension list. */
    public static void writeList(ByteWriter w, List<Extension> extensions) {
        // The list length is not known until every extension is written, so a zero placeholder is
        // reserved here and later overwritten at lengthAt. For example, one extension with 4 data
        // bytes makes a body of 2+2+4=8 bytes, so the prefix becomes 00 08.
        int lengthAt = w.position();
        w.u16(0);
        int start = w.position();
        for (Extension e : extensions) {
            w.u16(e.type()).u16(e.data().length).bytes(e.data());
        }
        patchU16(w, lengthAt, w.position() - start);
    }

    /** Reads a length-prefixed extension list. */
    public static List<Extension> readList(ByteReader r) throws QuicException {
        // Slicing by the declared length keeps entry parsing inside the list body, and the loop
        // ends once that body is used up.
        int length = r.u16();
        ByteReader body = r.slice(length);
        List<Extension> extensions = new ArrayList<>();
        while (body.hasRemaining()) {
            int type = body.u16();
            int extensionLength = body.u16();
            extensions.add(new Extension(type, body.bytes(extensionLength)));
        }
        return extensions;
    }

    /**
     * Returns the first extension with the given type, or null if there is none; a later extension
     * with the same type is never returned.
     */
    public static Extension find(List<Extension> extensions, int type) {
        for (Extension e : extensions) {
            if (e.type() == type) {
                return e;
            }
        }
        return null;
    }

    // ----- supported_versions (43) -----

    /** The ClientHello form: a list of supported versions (TLS 1.3 only). */
    public static Extension supportedVersionsClient() {
        // The data is a one-byte list length of 2 followed by the single version 772 (0x0304),
        // three bytes in all.
        return new Extension(43,
            new ByteWriter(3).u8(2).u16(772).toByteArray());
    }

    /** The ServerHello form: the selected version. */
    public static Extension supportedVersionsServer() {
        // Unlike the client form, there is no list prefix, only the two-byte selected version.
        return new Extension(43,
            new ByteWriter(2).u16(772).toByteArray());
    }

    // ----- supported_groups (10) -----

    public static Extension supportedGroups(int... groups) {
        // The prefix counts bytes, not entries: three groups give a prefix of 6 and an 8-byte
        // result.
        ByteWriter w = new ByteWriter(2 + groups.length * 2);
        w.u16(groups.length * 2);
        for (int group : groups) {
            w.u16(group);
        }
        return new Extension(10, w.toByteArray());
    }

    // ----- signature_algorithms (13) -----

    public static Extension signatureAlgorithms(int... schemes) {
        ByteWriter w = new ByteWriter(2 + schemes.length * 2);
        w.u16(schemes.length * 2);
        for (int scheme : schemes) {
            w.u16(scheme);
        }
        return new Extension(13, w.toByteArray());
    }

    // ----- server_name (0) -----

    public static Extension serverName(String hostName) {
        // The layout is the list length, then one entry made of a name-type byte, a two-byte name
        // length and the name. For example, "a.io" (4 bytes) gives a list length of 3+4=7 and 9
        // bytes in all.
        byte[] name = hostName.getBytes(StandardCharsets.US_ASCII);
        ByteWriter w = new ByteWriter(5 + name.length);
        w.u16(3 + name.length);
        w.u8(0); // name_type host_name
        w.u16(name.length).bytes(name);
        return new Extension(0, w.toByteArray());
    }

    /**
     * Entries whose name type is not 0 are skipped. The first host_name entry is returned as
     * ASCII, and null means the list holds no such entry.
     */
    public static String readServerName(byte[] data) throws QuicException {
        ByteReader r = new ByteReader(data);
        ByteReader list = r.slice(r.u16());
        while (list.hasRemaining()) {
            int nameType = list.u8();
            byte[] name = list.bytes(list.u16());
            if (nameType == 0) {
                return new String(name, StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    // ----- application_layer_protocol_negotiation (16) -----

    public static Extension alpn(List<String> protocols) {
        // Each protocol gets a one-byte length, and the whole list then gets a two-byte length, so
        // ["h3"] encodes as 00 03 02 68 33.
        ByteWriter inner = new ByteWriter(32);
        for (String protocol : protocols) {
            byte[] bytes = protocol.getBytes(StandardCharsets.US_ASCII);
            inner.u8(bytes.length).bytes(bytes);
        }
        byte[] list = inner.toByteArray();
        ByteWriter w = new ByteWriter(list.length + 2);
        w.u16(list.length).bytes(list);
        return new Extension(16, w.toByteArray());
    }

    public static List<String> readAlpn(byte[] data) throws QuicException {
        ByteReader r = new ByteReader(data);
        ByteReader list = r.slice(r.u16());
        List<String> protocols = new ArrayList<>();
        while (list.hasRemaining()) {
            // Each protocol length is a single unsigned byte, and reading continues until the list
            // slice is empty.
            protocols.add(new String(list.bytes(list.u8()), StandardCharsets.US_ASCII));
        }
        return protocols;
    }

    // ----- key_share (51) -----

    /** A key share entry: a group and its public key data. */
    public record KeyShareEntry(int group, byte[] publicKey) {
        /**
         * Default record equality would compare the key arrays by reference. These overrides
         * compare the bytes by content, so shares with equal bytes are equal and hash alike.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof KeyShareEntry k && group == k.group
                && Arrays.equals(publicKey, k.publicKey);
        }

        @Override
        public int hashCode() {
            return group * 31 + Arrays.hashCode(publicKey);
        }

        @Override
        public String toString() {
            return "KeyShare[" + TlsConstants.groupName(group) + " " + publicKey.length
                + " bytes]";
        }
    }

    public static Extension keyShareClient(List<KeyShareEntry> entries) {
        ByteWriter inner = new ByteWriter(128);
        for (KeyShareEntry entry : entries) {
            inner.u16(entry.group()).u16(entry.publicKey().length).bytes(entry.publicKey());
        }
        byte[] list = inner.toByteArray();
        ByteWriter w = new ByteWriter(list.length + 2);
        w.u16(list.length).bytes(list);
        return new Extension(51, w.toByteArray());
    }

    /**
     * The server form holds one entry with no outer list length, unlike keyShareClient, so it is
     * parsed by readKeyShareServer, not readKeyShareClient.
     */
    public static Extension keyShareServer(KeyShareEntry entry) {
        ByteWriter w = new ByteWriter(entry.publicKey().length + 4);
        w.u16(entry.group()).u16(entry.publicKey().length).bytes(entry.publicKey());
        return new Extension(51, w.toByteArray());
    }

    public static List<KeyShareEntry> readKeyShareClient(byte[] data) throws QuicException {
        ByteReader r = new ByteReader(data);
        ByteReader list = r.slice(r.u16());
        List<KeyShareEntry> entries = new ArrayList<>();
        while (list.hasRemaining()) {
            int group = list.u16();
            entries.add(new KeyShareEntry(group, list.bytes(list.u16())));
        }
        return entries;
    }

    public static KeyShareEntry readKeyShareServer(byte[] data) throws QuicException {
        ByteReader r = new ByteReader(data);
        int group = r.u16();
        return new KeyShareEntry(group, r.bytes(r.u16()));
    }

    // ----- quic_transport_parameters (57) -----

    public static Extension quicTransportParameters(TransportParameters parameters) {
        return new Extension(57, parameters.encode());
    }

    /**
     * Overwrites two already-written bytes at position, high byte first, keeping only the low 16
     * bits of value; the writer's position is not changed.
     */
    static void patchU16(ByteWriter w, int position, int value) {
        byte[] bytes = w.array();
        bytes[position] = (byte) (value >>> 8);
        bytes[position + 1] = (byte) value;
    }

    @Override
    public boolean equals(Object o) {
        // The data is compared by content for the same reason as in KeyShareEntry.
        return o instanceof Extension e && type == e.type && Arrays.equals(data, e.data);
    }

    @Override
    public int hashCode() {
        return type * 31 + Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "Extension[" + type + " " + Bytes.toHex(data) + "]";
    }
}
