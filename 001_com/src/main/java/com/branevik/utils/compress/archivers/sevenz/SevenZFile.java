/*
 * Parses a 7z archive's headers from a seekable channel and exposes its files as entries whose
 * bytes are decoded on demand. The constructor reads the fixed start header, decodes any
 * compressed header layers, then fills an Archive with packed-stream sizes, folders (coder
 * chains), per-file substream sizes and CRCs, and a file-to-folder map. Entries can be read in
 * order through getNextEntry and read, which share one decoded folder stream and advance through
 * it, or one at a time through getInputStream, which opens a fresh folder stream and skips the
 * files before the entry. Every entry stream checks its length and CRC when it reaches end of
 * stream.
 */
package com.branevik.utils.compress.archivers.sevenz;

import com.branevik.utils.compress.utils.BoundedInputStream;
import com.branevik.utils.compress.utils.ChannelRegionInputStream;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.zip.CRC32;

/**
 * Reads 7z archives.
 */
public class SevenZFile implements Closeable {

    /**
     * readArchive and matches compare this table against the first six bytes of the file.
     */
    static final byte[] SIGNATURE = new byte[] { 0x37, 0x7A, (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C };

    // Property ids of the 7z header
    static final int K_END = 0x00;
    static final int K_HEADER = 0x01;
    static final int K_ARCHIVE_PROPERTIES = 0x02;
    static final int K_ADDITIONAL_STREAMS_INFO = 0x03;
    static final int K_MAIN_STREAMS_INFO = 0x04;
    static final int K_FILES_INFO = 0x05;
    static final int K_PACK_INFO = 0x06;
    static final int K_UNPACK_INFO = 0x07;
    static final int K_SUBSTREAMS_INFO = 0x08;
    static final int K_SIZE = 0x09;
    static final int K_CRC = 0x0A;
    static final int K_FOLDER = 0x0B;
    static final int K_CODERS_UNPACK_SIZE = 0x0C;
    static final int K_NUM_UNPACK_STREAM = 0x0D;
    static final int K_EMPTY_STREAM = 0x0E;
    static final int K_EMPTY_FILE = 0x0F;
    static final int K_ANTI = 0x10;
    static final int K_NAME = 0x11;
    static final int K_CTIME = 0x12;
    static final int K_ATIME = 0x13;
    static final int K_MTIME = 0x14;
    static final int K_WIN_ATTRIBUTES = 0x15;
    static final int K_COMMENT = 0x16;
    /**
     * A header starting with this id is stored as folder data; readArchive decodes it and reads
     * the id again.
     */
    static final int K_ENCODED_HEADER = 0x17;
    static final int K_START_POS = 0x18;
    static final int K_DUMMY = 0x19;

    /** Refuse headers above 1 GiB. */
    private static final long MAX_HEADER = 1L << 30;

    /**
     * Every header and packed-data read in this class goes through this one channel.
     */
    private final SeekableByteChannel channel;
    /**
     * True only for the File constructors; close and a failed constructor close the channel only
     * in that case.
     */
    private final boolean ownChannel;
    /**
     * A private copy of the caller's password, handed to Coders.decode and zeroed by close.
     */
    private final char[] password;
    /**
     * The value -1 comes from every constructor that takes no limit; it is passed unchanged to
     * Coders.decode.
     */
    private final int memoryLimitKb;
    /**
     * Parsed completely in the constructor and never changed afterwards.
     */
    private final Archive archive;

    /**
     * Index into archive.files for the sequential API; starts at -1 so the first getNextEntry
     * moves to file 0.
     */
    private int currentEntry = -1;
    /**
     * The folder that folderStream decodes, or -1 before any folder has been opened.
     */
    private int currentFolder = -1;
    /**
     * Decoded output of currentFolder, shared by that folder's files in order; each EntryStream
     * consumes its own part of it.
     */
    private InputStream folderStream;
    /**
     * The stream for the current entry, or null when that entry has no data or iteration has
     * finished.
     */
    private EntryStream entryStream;

    /** One coder in a folder's coder chain. */
    static final class Coder {
        byte[] id;
        /**
         * Both are 1 unless bit 0x10 of the coder flags gives explicit counts.
         */
        int numIn;
        int numOut;
        /**
         * Null when the coder's flags carry no property bytes.
         */
        byte[] props;
    }

    /** A 7z folder: a chain of coders and the stream bindings between them. */
    static final class Folder {
        Coder[] coders;
        /**
         * In-streams and out-streams are numbered across all coders in coder order, so coder 1's
         * first out-stream index equals coder 0's numOut.
         */
        int totalIn;
        int totalOut;
        long[][] bindPairs; // [inStream, outStream]
        long[] packedStreams; // inStream indices fed by the pack
        long[] unpackSizes; // per outStream
        /**
         * Set from the CRC list of the unpack info; readSubStreams reuses it only for folders with
         * exactly one substream.
         */
        boolean hasCrc;
        long crc;
        /**
         * Stays 1 unless the substreams info gives a count; a count of 0 means no file takes data
         * from this folder.
         */
        int numUnpackSubStreams = 1;

        /** The out-stream no other coder consumes: the output of the chain. */
        long mainOutIndex() throws IOException {
            // Returns the lowest out-stream index absent from every bind pair. Example: two 1-in,
            // 1-out coders with the single bind pair [0, 1] feed out 1 into in 0, so out 0 is
            // unbound and is the main output.
            for (int o = 0; o < totalOut; o++) {
                boolean bound = false;
                for (long[] bp : bindPairs) {
                    if (bp[1] == o) {
                        bound = true;
                    }
                }
                if (!bound) {
                    return o;
                }
            }
            throw new IOException("corrupt 7z folder: no unbound output");
        }

        /**
         * The size of the chain's final output, which is the total the folder's substreams add up
         * to.
         */
        long unpackSize() throws IOException {
            return unpackSizes[(int) mainOutIndex()];
        }
    }

    static final class Archive {
        /**
         * The archive reads packed data from 32 + packPos, just past the start header, with the
         * streams laid end to end in packSizes order.
         */
        long packPos; // relative to the data area
        long[] packSizes = new long[0];
        Folder[] folders = new Folder[0];
        /**
         * One entry per file with data, in file order; subHasCrc and subCrcs use the same
         * indexing.
         */
        long[] subSizes = new long[0]; // per unpack substream
        boolean[] subHasCrc = new boolean[0];
        long[] subCrcs = new long[0];
        SevenZArchiveEntry[] files = new SevenZArchiveEntry[0];
        /**
         * Filled by mapFolders along with the two arrays below.
         */
        int[] fileFolder; // folder index per file, -1 for empty files
        int[] folderFirstFile; // first file index per folder
        long[] folderPackStart; // first packed stream index per folder
    }

    /**
     * Opens the file read-only; this instance owns the channel and closes it in close.
     */
    public SevenZFile(File file) throws IOException {
        this(FileChannel.open(file.toPath(), StandardOpenOption.READ), true, null, -1);
    }

    public SevenZFile(File file, char[] password) throws IOException {
        this(FileChannel.open(file.toPath(), StandardOpenOption.READ), true, password, -1);
    }

    /**
     * The caller keeps ownership of the channel; close leaves it open.
     */
    public SevenZFile(SeekableByteChannel channel) throws IOException {
        this(channel, false, null, -1);
    }

    public SevenZFile(SeekableByteChannel channel, char[] password) throws IOException {
        this(channel, false, password, -1);
    }

    /**
     * The memory limit, in KiB, is only stored here and passed to each Coders.decode call.
     */
    public SevenZFile(SeekableByteChannel channel, char[] password, int memoryLimitInKb) throws IOException {
        this(channel, false, password, memoryLimitInKb);
    }

    private SevenZFile(SeekableByteChannel channel, boolean own, char[] password, int memoryLimitKb)
            throws IOException {
        this.channel = channel;
        this.ownChannel = own;
        // The array is cloned, so zeroing it in close does not touch the caller's array.
        this.password = password == null ? null : password.clone();
        this.memoryLimitKb = memoryLimitKb;
        try {
            // All parsing happens here, so a corrupt archive fails at construction rather than at
            // the first read.
            this.archive = readArchive();
        } catch (IOException | RuntimeException e) {
            // On failure an owned channel is closed, because the caller has no object to close it
            // through.
            if (own) {
                channel.close();
            }
            // Runtime exceptions from malformed data, such as buffer underflow, are wrapped so
            // callers only need to handle IOException.
            throw e instanceof IOException ? (IOException) e : new IOException("corrupt 7z archive: " + e, e);
        }
    }

    /** Whether the first bytes are a 7z signature. */
    public static boolean matches(byte[] sig, int length) {
        // The length argument lets callers pass a buffer that is only partly filled; fewer than
        // six valid bytes never match.
        if (length < SIGNATURE.length) {
            return false;
        }
        for (int x = 0; x < SIGNATURE.length; x++) {
            if (sig[x] != SIGNATURE[x]) {
                return false;
            }
        }
        return true;
    }

    /** Read {@code length} bytes at an absolute position. */
    private ByteBuffer readAt(long position, int length) throws IOException {
        // Every 7z multi-byte field is little-endian, so getInt and getLong on the returned buffer
        // read header values directly.
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            int n;
            // A FileChannel positional read leaves the channel position unchanged; other channels
            // are repositioned before each partial read so a short read resumes at the right
            // offset.
            if (channel instanceof FileChannel) {
                n = ((FileChannel) channel).read(b, position + b.position());
            } else {
                channel.position(position + b.position());
                n = channel.read(b);
            }
            // Running out of bytes before the buffer is full means the file is shorter than its
            // header claims.
            if (n < 0) {
                throw new EOFException("7z archive is truncated");
            }
        }
        // Flipping leaves the buffer at position 0 with the limit at length, ready for the
        // caller's gets.
        b.flip();
        return b;
    }

    private Archive readArchive() throws IOException {
        // The start header is 32 bytes: six signature bytes, major and minor version, a CRC, then
        // next-header offset, size and CRC.
        ByteBuffer sh = readAt(0, 32);
        byte[] sig = new byte[6];
        sh.get(sig);
        if (!Arrays.equals(sig, SIGNATURE)) {
            throw new IOException("not a 7z archive");
        }
        int major = sh.get() & 0xff;
        sh.get(); // minor
        if (major != 0) {
            throw new IOException("7z archive version " + major + " is not supported");
        }
        // Masking turns the signed int into the unsigned 32-bit value that CRC32.getValue returns.
        long startCrc = sh.getInt() & 0xffffffffL;
        CRC32 c = new CRC32();
        // The start CRC covers bytes 12 to 31, which are exactly the three next-header fields read
        // below.
        c.update(sh.array(), 12, 20);
        if (c.getValue() != startCrc) {
            throw new IOException("corrupt 7z archive: start header CRC mismatch");
        }
        // The offset is counted from the end of the 32-byte start header, so the header lies at 32
        // + nextOffset.
        long nextOffset = sh.getLong();
        long nextSize = sh.getLong();
        long nextCrc = sh.getInt() & 0xffffffffL;
        // An offset and size of zero mean there is no header, so an Archive with empty arrays
        // gives an archive with no entries.
        if (nextSize == 0 && nextOffset == 0) {
            return new Archive(); // no header at all: an empty archive
        }
        // Limiting the size to MAX_HEADER keeps the int cast below safe and prevents a huge
        // allocation; a negative offset or a region past channel.size() is rejected before
        // anything is read.
        if (nextOffset < 0 || nextSize <= 0 || nextSize > MAX_HEADER
                || 32 + nextOffset + nextSize > channel.size()) {
            throw new IOException("corrupt 7z archive: header outside the file");
        }
        ByteBuffer h = readAt(32 + nextOffset, (int) nextSize);
        c.reset();
        c.update(h.array(), 0, (int) nextSize);
        if (c.getValue() != nextCrc) {
            throw new IOException("corrupt 7z archive: header CRC mismatch");
        }
        Archive a = new Archive();
        // The first byte chooses between a plain header (K_HEADER) and an encoded one.
        int id = h.get() & 0xff;
        int round = 0;
        // An encoded header holds only streams info whose first folder decodes to another header,
        // which may itself be encoded.
        while (id == K_ENCODED_HEADER) { // an encoded header holds the real one
            // The counter lets five encoded layers through; a sixth throws.
            if (round++ > 4) {
                throw new IOException("corrupt 7z archive: nested encoded headers");
            }
            Archive enc = new Archive();
            // The encoded header's streams info goes into a separate Archive, which has no files.
            readStreamsInfo(h, enc);
            if (enc.folders.length == 0) {
                throw new IOException("corrupt 7z archive: encoded header without data");
            }
            // mapFolders fills folderPackStart, which folderInput needs; with no files only the
            // packed-stream count check does anything.
            mapFolders(enc);
            long size = enc.folders[0].unpackSize();
            if (size <= 0 || size > MAX_HEADER) {
                throw new IOException("corrupt 7z archive: encoded header size");
            }
            byte[] plain;
            // The header bytes are decoded from packed data in the file, through the same coder
            // path that file entries use.
            try (InputStream in = folderInput(enc, 0)) {
                plain = decoded(in, (int) size);
            }
            // folderInput already checks the CRC of a single-substream folder; this checks it
            // again against the complete buffer.
            if (enc.folders[0].hasCrc) {
                c.reset();
                c.update(plain);
                if (c.getValue() != enc.folders[0].crc) {
                    throw new IOException("corrupt 7z archive: encoded header CRC mismatch");
                }
            }
            // The decoded bytes replace h, and the loop repeats if they begin with another encoded
            // header.
            h = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN);
            id = h.get() & 0xff;
        }
        if (id != K_HEADER) {
            throw new IOException("corrupt 7z archive: no header");
        }
        // The header is parsed first so that mapFolders can see which files have streams.
        readHeader(h, a);
        mapFolders(a);
        return a;
    }

    /** The whole decoder output of one folder, for encoded headers. */
    private static byte[] decoded(InputStream in, int size) throws IOException {
        // The buffer starts at no more than 64 KiB, so a declared size that the decoder never
        // delivers does not allocate it all at once.
        byte[] b = new byte[Math.min(size, 65536)];
        int n = 0;
        while (n < size) {
            if (n == b.length) {
                // Once the buffer is full it doubles, or jumps straight to size when eight times
                // the current count would reach it. Example: size 1,000,000 grows 65,536 to
                // 131,072, then to 1,000,000, because 131,072 × 8 ≥ 1,000,000.
                b = Arrays.copyOf(b, n * 8L >= size ? size : n * 2);
            }
            int r = in.read(b, n, b.length - n);
            if (r < 0) {
                throw new EOFException("7z encoded header is truncated");
            }
            n += r;
        }
        return b;
    }

    /** The 7z packed number. */
    private static long number(ByteBuffer b) throws IOException {
        // Each leading 1 bit of the first byte adds one more little-endian byte, and the bits left
        // in the first byte below the first 0 bit become the top part. Example: 0x05 gives 5; 0x81
        // followed by 0x23 gives 0x23 | (0x01 << 8) = 291.
        int first = u8(b);
        int mask = 0x80;
        long value = 0;
        for (int i = 0; i < 8; i++) {
            if ((first & mask) == 0) {
                return value | ((long) (first & (mask - 1))) << (8 * i);
            }
            value |= ((long) u8(b)) << (8 * i);
            mask >>>= 1;
        }
        // A first byte of 0xFF has no 0 bit, so eight full bytes follow and the value can use all
        // 64 bits, including the sign bit.
        return value;
    }

    private static int u8(ByteBuffer b) throws IOException {
        if (!b.hasRemaining()) {
            throw new EOFException("corrupt 7z header: ends early");
        }
        return b.get() & 0xff;
    }

    /** A size or offset, which must not be negative. */
    private static long size(ByteBuffer b) throws IOException {
        // The eight-byte form can set the sign bit, which a length or offset must never have.
        long n = number(b);
        if (n < 0) {
            throw new IOException("corrupt 7z header: negative size " + n);
        }
        return n;
    }

    /**
     * A count confined to what the header itself can describe: the remaining
     * header bytes bound every per-item list, so a header cannot claim more
     * items than it can hold.
     */
    private static int count(ByteBuffer b, long max, int minBytesEach) throws IOException {
        // Besides the fixed limit, the count may exceed remaining / minBytesEach by at most one.
        // Example: with 10 bytes left and 2 bytes each, counts up to 6 pass. A minBytesEach of 0
        // applies only the fixed limit.
        long n = number(b);
        if (n < 0 || n > max || (minBytesEach > 0 && n > b.remaining() / minBytesEach + 1)) {
            throw new IOException("corrupt 7z header: count " + n + " too large");
        }
        return (int) n;
    }

    private void readHeader(ByteBuffer h, Archive a) throws IOException {
        // The sections must come in this fixed order, each optional, and the header must close
        // with K_END.
        int id = u8(h);
        if (id == K_ARCHIVE_PROPERTIES) {
            // Archive properties are read as type and size pairs and skipped; their contents are
            // never used.
            for (int t = u8(h); t != K_END; t = u8(h)) {
                skip(h, number(h));
            }
            id = u8(h);
        }
        if (id == K_ADDITIONAL_STREAMS_INFO) {
            // Additional streams are refused outright rather than skipped.
            throw new IOException("7z additional streams are not supported");
        }
        if (id == K_MAIN_STREAMS_INFO) {
            readStreamsInfo(h, a);
            id = u8(h);
        }
        if (id == K_FILES_INFO) {
            readFilesInfo(h, a);
            id = u8(h);
        }
        if (id != K_END) {
            throw new IOException("corrupt 7z header: unexpected property " + id);
        }
    }

    /**
     * Guards the int cast and position change so a bad size cannot move past the buffer's limit.
     */
    private static void skip(ByteBuffer h, long n) throws IOException {
        if (n < 0 || n > h.remaining()) {
            throw new IOException("corrupt 7z header: bad property size");
        }
        h.position(h.position() + (int) n);
    }

    private void readStreamsInfo(ByteBuffer h, Archive a) throws IOException {
        int id = u8(h);
        if (id == K_PACK_INFO) {
            // packPos is stored relative to the end of the start header; mapFolders and
            // folderInput add 32.
            a.packPos = size(h);
            // A packed stream needs at least one byte of the header each.
            int n = count(h, Integer.MAX_VALUE, 1);
            id = u8(h);
            // Without a K_SIZE section packSizes stays empty, and mapFolders later rejects any
            // folder that needs packed streams.
            if (id == K_SIZE) {
                a.packSizes = new long[n];
                for (int x = 0; x < n; x++) {
                    a.packSizes[x] = size(h);
                }
                id = u8(h);
            }
            if (id == K_CRC) {
                readDigests(h, n, new boolean[n], new long[n]); // unused for packed streams
                id = u8(h);
            }
            if (id != K_END) {
                throw new IOException("corrupt 7z pack info");
            }
            id = u8(h);
        }
        if (id == K_UNPACK_INFO) {
            // The unpack info must start with the folder list.
            if (u8(h) != K_FOLDER) {
                throw new IOException("corrupt 7z unpack info");
            }
            // A folder needs at least two bytes of the header each.
            int n = count(h, Integer.MAX_VALUE, 2);
            // A nonzero byte here would point to folder data stored somewhere else, which this
            // reader does not support.
            if (u8(h) != 0) {
                throw new IOException("7z external folders are not supported");
            }
            a.folders = new Folder[n];
            for (int x = 0; x < n; x++) {
                a.folders[x] = readFolder(h);
            }
            if (u8(h) != K_CODERS_UNPACK_SIZE) {
                throw new IOException("corrupt 7z unpack info");
            }
            // The unpack sizes come after all folders have been read, one per out-stream, in
            // folder order.
            for (Folder f : a.folders) {
                f.unpackSizes = new long[f.totalOut];
                for (int o = 0; o < f.totalOut; o++) {
                    f.unpackSizes[o] = size(h);
                }
            }
            id = u8(h);
            // Folder CRCs are optional and may be defined for only some folders.
            if (id == K_CRC) {
                boolean[] has = new boolean[n];
                long[] crcs = new long[n];
                readDigests(h, n, has, crcs);
                for (int x = 0; x < n; x++) {
                    a.folders[x].hasCrc = has[x];
                    a.folders[x].crc = crcs[x];
                }
                id = u8(h);
            }
            if (id != K_END) {
                throw new IOException("corrupt 7z unpack info");
            }
            id = u8(h);
        }
        // The substreams default to one per folder.
        int nf = a.folders.length;
        // Before any substreams info is read, each folder counts as one substream of its full size
        // with its own CRC; readSubStreams replaces these arrays when that section exists.
        a.subSizes = new long[nf];
        a.subHasCrc = new boolean[nf];
        a.subCrcs = new long[nf];
        for (int x = 0; x < nf; x++) {
            a.subSizes[x] = a.folders[x].unpackSize();
            a.subHasCrc[x] = a.folders[x].hasCrc;
            a.subCrcs[x] = a.folders[x].crc;
        }
        if (id == K_SUBSTREAMS_INFO) {
            readSubStreams(h, a);
            id = u8(h);
        }
        if (id != K_END) {
            throw new IOException("corrupt 7z streams info");
        }
    }

    private Folder readFolder(ByteBuffer h) throws IOException {
        Folder f = new Folder();
        // A coder needs at least its flag byte.
        int numCoders = count(h, 64, 1);
        f.coders = new Coder[numCoders];
        for (int x = 0; x < numCoders; x++) {
            Coder c = new Coder();
            int flags = u8(h);
            // The low four bits give the length of the coder id; bit 0x10 means explicit stream
            // counts follow, and bit 0x20 means property bytes follow.
            int idSize = flags & 0xf;
            if ((flags & 0x80) != 0) {
                throw new IOException("7z alternative coder methods are not supported");
            }
            c.id = new byte[idSize];
            for (int y = 0; y < idSize; y++) {
                c.id[y] = (byte) u8(h);
            }
            if ((flags & 0x10) != 0) {
                c.numIn = count(h, 64, 0);
                c.numOut = count(h, 64, 0);
            } else {
                c.numIn = c.numOut = 1;
            }
            if ((flags & 0x20) != 0) {
                // Property lengths are limited to 64 KiB and to the bytes actually left in the
                // header.
                int ps = count(h, 1 << 16, 1);
                if (ps > h.remaining()) {
                    throw new IOException("corrupt 7z coder properties");
                }
                c.props = new byte[ps];
                h.get(c.props);
            }
            f.totalIn += c.numIn;
            f.totalOut += c.numOut;
            f.coders[x] = c;
        }
        // A folder with no out-streams would have nothing to decode and would make the bind pair
        // count negative.
        if (f.totalOut == 0) {
            throw new IOException("corrupt 7z folder: no outputs");
        }
        // A folder has totalOut - 1 bind pairs.
        f.bindPairs = new long[f.totalOut - 1][];
        for (int x = 0; x < f.bindPairs.length; x++) {
            long inIndex = number(h);
            long outIndex = number(h);
            // Both indices must refer to streams that exist in this folder's numbering.
            if (inIndex < 0 || inIndex >= f.totalIn || outIndex < 0 || outIndex >= f.totalOut) {
                throw new IOException("corrupt 7z folder: bind pair " + inIndex + " <- " + outIndex
                        + " out of range");
            }
            f.bindPairs[x] = new long[] { inIndex, outIndex };
        }
        // Each bind pair uses up one in-stream; the in-streams left over are fed from packed data.
        // Example: three 1-in coders with two bind pairs leave one packed stream.
        int numPacked = f.totalIn - f.bindPairs.length;
        if (numPacked < 1) {
            throw new IOException("corrupt 7z folder: no packed streams");
        }
        f.packedStreams = new long[numPacked];
        // With a single packed stream its index is not stored in the header; it is the first
        // in-stream that no bind pair uses.
        if (numPacked == 1) { // the implicit stream
            for (int i = 0; i < f.totalIn; i++) {
                boolean bound = false;
                for (long[] bp : f.bindPairs) {
                    if (bp[0] == i) {
                        bound = true;
                    }
                }
                if (!bound) {
                    f.packedStreams[0] = i;
                    break;
                }
            }
        } else {
            // With several packed streams their in-stream indices are listed explicitly, in
            // packed-stream order.
            for (int x = 0; x < numPacked; x++) {
                long inIndex = number(h);
                if (inIndex < 0 || inIndex >= f.totalIn) {
                    throw new IOException("corrupt 7z folder: packed stream " + inIndex + " out of range");
                }
                f.packedStreams[x] = inIndex;
            }
        }
        return f;
    }

    private void readSubStreams(ByteBuffer h, Archive a) throws IOException {
        int id = u8(h);
        // Without K_NUM_UNPACK_STREAM every folder keeps its default single substream, so the
        // total equals the folder count.
        int total = a.folders.length;
        if (id == K_NUM_UNPACK_STREAM) {
            long sum = 0;
            int withData = 0;
            for (Folder f : a.folders) {
                // A substream has an unpack size byte each at least, but
                // the folder's last substream has no size of its own,
                // so a folder may hold one substream more than bytes.
                f.numUnpackSubStreams = count(h, Integer.MAX_VALUE, 0);
                sum += f.numUnpackSubStreams;
                if (f.numUnpackSubStreams > 0) {
                    withData++;
                }
            }
            // Every substream except the last in each folder with data needs at least one size
            // byte, so sum − withData cannot exceed the bytes left; the 100 million cap bounds the
            // arrays allocated below.
            if (sum > 100_000_000 || sum - withData > h.remaining()) {
                throw new IOException("corrupt 7z header: " + sum + " substreams cannot fit");
            }
            total = (int) sum;
            id = u8(h);
        }
        long[] sizes = new long[total];
        int at = 0;
        for (Folder f : a.folders) {
            if (f.numUnpackSubStreams == 0) {
                continue;
            }
            // Each size is subtracted from the folder total, and the last substream gets whatever
            // remains.
            long rest = f.unpackSize();
            if (id == K_SIZE) {
                // Only the first n − 1 sizes are stored. Example: a folder of 100 bytes with 3
                // substreams and sizes 30 and 50 gets 30, 50 and 20.
                for (int s = 1; s < f.numUnpackSubStreams; s++) {
                    long v = size(h);
                    if (v > rest) {
                        throw new IOException("corrupt 7z substreams: sizes exceed the folder");
                    }
                    sizes[at++] = v;
                    rest -= v;
                }
            } else if (f.numUnpackSubStreams > 1) {
                // Several substreams without stored sizes cannot be split, so this is treated as
                // corrupt.
                throw new IOException("corrupt 7z substreams: sizes missing");
            }
            sizes[at++] = rest;
        }
        if (id == K_SIZE) {
            id = u8(h);
        }
        // Substreams of single-substream folders with a folder CRC reuse that CRC; every other
        // substream is counted as missing, and only those have digests in the K_CRC list.
        boolean[] has = new boolean[total];
        long[] crcs = new long[total];
        int missing = 0;
        for (Folder f : a.folders) {
            if (f.numUnpackSubStreams != 1 || !f.hasCrc) {
                missing += f.numUnpackSubStreams;
            }
        }
        at = 0;
        if (id == K_CRC) {
            boolean[] mh = new boolean[missing];
            long[] mc = new long[missing];
            readDigests(h, missing, mh, mc);
            int m = 0;
            for (Folder f : a.folders) {
                // These substreams take the folder CRC in order, and the others take the next
                // entries from the digest list.
                if (f.numUnpackSubStreams == 1 && f.hasCrc) {
                    has[at] = true;
                    crcs[at++] = f.crc;
                } else {
                    for (int s = 0; s < f.numUnpackSubStreams; s++) {
                        has[at] = mh[m];
                        crcs[at++] = mc[m++];
                    }
                }
            }
            id = u8(h);
        } else {
            // Without a digest section only single-substream folders with a folder CRC have a CRC.
            for (Folder f : a.folders) {
                for (int s = 0; s < f.numUnpackSubStreams; s++) {
                    has[at] = f.numUnpackSubStreams == 1 && f.hasCrc;
                    crcs[at++] = f.crc;
                }
            }
        }
        if (id != K_END) {
            throw new IOException("corrupt 7z substreams info");
        }
        a.subSizes = sizes;
        a.subHasCrc = has;
        a.subCrcs = crcs;
    }

    /**
     * Reads a defined-bit list and then a 4-byte CRC for each defined item only, so a missing CRC
     * takes no space.
     */
    private static void readDigests(ByteBuffer h, int n, boolean[] has, long[] crcs)
            throws IOException {
        BitSet defined = allOrBits(h, n);
        for (int x = 0; x < n; x++) {
            has[x] = defined.get(x);
            if (has[x]) {
                if (h.remaining() < 4) {
                    throw new EOFException("corrupt 7z header: ends early");
                }
                crcs[x] = h.getInt() & 0xffffffffL;
            }
        }
    }

    private static BitSet allOrBits(ByteBuffer h, int n) throws IOException {
        // A nonzero first byte means every item is defined and no bit vector follows.
        int all = u8(h);
        if (all != 0) {
            BitSet b = new BitSet(n);
            b.set(0, n);
            return b;
        }
        return bits(h, n);
    }

    private static BitSet bits(ByteBuffer h, int n) throws IOException {
        // Bits are packed most-significant first, eight per byte, so item 0 is bit 0x80 of the
        // first byte and item 8 is bit 0x80 of the second.
        BitSet b = new BitSet(n);
        int mask = 0;
        int cache = 0;
        for (int x = 0; x < n; x++) {
            if (mask == 0) {
                mask = 0x80;
                cache = u8(h);
            }
            if ((cache & mask) != 0) {
                b.set(x);
            }
            mask >>>= 1;
        }
        return b;
    }

    private void readFilesInfo(ByteBuffer h, Archive a) throws IOException {
        // Every file needs at least one byte of the header.
        int n = count(h, Integer.MAX_VALUE, 1);
        SevenZArchiveEntry[] files = new SevenZArchiveEntry[n];
        for (int x = 0; x < n; x++) {
            files[x] = new SevenZArchiveEntry();
        }
        // Each stays null when its property is absent, which the loop at the end treats as all
        // bits clear.
        BitSet emptyStream = null;
        BitSet emptyFile = null;
        BitSet anti = null;
        int numEmpty = 0;
        while (true) {
            int type = u8(h);
            if (type == K_END) {
                break;
            }
            // Each property gives its byte size, so unknown types can be skipped and each case can
            // be realigned to the end of its property.
            long size = number(h);
            if (size < 0 || size > h.remaining()) {
                throw new IOException("corrupt 7z files info");
            }
            int end = h.position() + (int) size;
            switch (type) {
            case K_EMPTY_STREAM:
                // numEmpty sets the length of the empty-file and anti bit vectors, so
                // K_EMPTY_STREAM has to come before them.
                emptyStream = bits(h, n);
                numEmpty = emptyStream.cardinality();
                break;
            case K_EMPTY_FILE:
                // This vector and the anti vector are indexed by position among the empty-stream
                // files, not by file index.
                emptyFile = bits(h, numEmpty);
                break;
            case K_ANTI:
                anti = bits(h, numEmpty);
                break;
            case K_NAME:
                if (u8(h) != 0) {
                    throw new IOException("7z external names are not supported");
                }
                // Names are UTF-16LE, each ending in a NUL character, filling the rest of the
                // property.
                int len = end - h.position();
                if (len % 2 != 0) {
                    throw new IOException("corrupt 7z names");
                }
                String all = new String(h.array(), h.arrayOffset() + h.position(), len, StandardCharsets.UTF_16LE);
                int f = 0;
                int from = 0;
                // Reading stops after n names; text after the last NUL is ignored, and fewer than
                // n names is an error.
                for (int x = 0; x < all.length() && f < n; x++) {
                    if (all.charAt(x) == 0) {
                        files[f++].setName(all.substring(from, x));
                        from = x + 1;
                    }
                }
                if (f != n) {
                    throw new IOException("corrupt 7z names: " + f + " names for " + n + " files");
                }
                break;
            case K_CTIME:
            case K_ATIME:
            case K_MTIME:
                // Times use a defined-bit list followed by one 8-byte value per defined file;
                // files without a bit keep no time.
                BitSet def = allOrBits(h, n);
                if (u8(h) != 0) {
                    throw new IOException("7z external times are not supported");
                }
                for (int x = 0; x < n; x++) {
                    if (def.get(x)) {
                        if (h.remaining() < 8) {
                            throw new EOFException("corrupt 7z times");
                        }
                        // The raw 64-bit value is passed on unchanged to the entry setters.
                        long t = h.getLong();
                        if (type == K_CTIME) {
                            files[x].setCreationFileTime(t);
                        } else if (type == K_ATIME) {
                            files[x].setAccessFileTime(t);
                        } else {
                            files[x].setLastModifiedDate(t);
                        }
                    }
                }
                break;
            case K_WIN_ATTRIBUTES:
                BitSet defA = allOrBits(h, n);
                if (u8(h) != 0) {
                    throw new IOException("7z external attributes are not supported");
                }
                for (int x = 0; x < n; x++) {
                    if (defA.get(x)) {
                        if (h.remaining() < 4) {
                            throw new EOFException("corrupt 7z attributes");
                        }
                        files[x].setWindowsAttributes(h.getInt());
                    }
                }
                break;
            // Other property types are skipped by the position reset after the switch.
            default:
                break;
            }
            // Realigning to the declared end also skips any bytes a case left unread, such as
            // padding after the bit vectors.
            h.position(end);
        }
        // Distribute the substream sizes over the file list, in order.
        int emptyIndex = 0;
        int nonEmpty = 0;
        for (int x = 0; x < n; x++) {
            SevenZArchiveEntry e = files[x];
            boolean isEmptyStream = emptyStream != null && emptyStream.get(x);
            e.setHasStream(!isEmptyStream);
            if (isEmptyStream) {
                // An empty-stream file is a directory unless its empty-file bit is set; an empty
                // file counts as a regular file of size 0.
                e.setDirectory(emptyFile == null || !emptyFile.get(emptyIndex));
                e.setAntiItem(anti != null && anti.get(emptyIndex));
                e.setSize(0);
                emptyIndex++;
            } else {
                // Files with data take substreams in order, so there must be at least as many
                // substreams as such files.
                if (nonEmpty >= a.subSizes.length) {
                    throw new IOException("corrupt 7z archive: more files with data than streams");
                }
                e.setDirectory(false);
                // The size and CRC come from the next substream in file order, matching the order
                // in which the decoded folders produce the bytes.
                e.setSize(a.subSizes[nonEmpty]);
                if (a.subHasCrc[nonEmpty]) {
                    e.setCrcValue(a.subCrcs[nonEmpty]);
                }
                nonEmpty++;
            }
            // Files without a name get an empty string, so getName never returns null after
            // parsing.
            if (e.getName() == null) {
                e.setName("");
            }
        }
        a.files = files;
    }

    /** Where each folder's packed streams start, and which folder holds each file. */
    private static void mapFolders(Archive a) throws IOException {
        int nf = a.folders.length;
        a.folderPackStart = new long[nf];
        a.folderFirstFile = new int[nf];
        long pos = 32 + a.packPos;
        int packIndex = 0;
        // Folders use consecutive runs of packed streams; folderPackStart records where each run
        // begins.
        for (int x = 0; x < nf; x++) {
            a.folderPackStart[x] = packIndex;
            packIndex += a.folders[x].packedStreams.length;
            if (packIndex > a.packSizes.length) {
                throw new IOException("corrupt 7z archive: more packed streams than sizes");
            }
        }
        a.fileFolder = new int[a.files.length];
        int folder = 0;
        int inFolder = 0;
        // Files with data are assigned in file order to folders; empty-stream files take no
        // substream and map to -1. Example: substream counts [2, 1] and files [empty, a, b, c]
        // give fileFolder [-1, 0, 0, 1] and folderFirstFile [1, 3].
        for (int x = 0; x < a.files.length; x++) {
            if (!a.files[x].hasStream()) {
                a.fileFolder[x] = -1;
                continue;
            }
            // Folders already full, or with 0 substreams, are passed over before the file is
            // assigned.
            while (folder < nf && a.folders[folder].numUnpackSubStreams == inFolder) {
                folder++;
                inFolder = 0;
            }
            if (folder >= nf) {
                throw new IOException("corrupt 7z archive: files beyond the folders");
            }
            if (inFolder == 0) {
                a.folderFirstFile[folder] = x;
            }
            a.fileFolder[x] = folder;
            inFolder++;
            // Only a file that has a folder to itself gets a compressed size: the size of the
            // folder's first packed stream.
            if (a.folders[folder].numUnpackSubStreams == 1) {
                a.files[x].setCompressedSize(a.packSizes[(int) a.folderPackStart[folder]]);
            }
        }
        if (pos < 0) { // the pack position overflowed
            throw new IOException("corrupt 7z archive");
        }
    }

    /** The decoded output of one folder. */
    private InputStream folderInput(Archive a, int folderIndex) throws IOException {
        // Builds the folder's decoder chain over its packed regions of the channel, limited to the
        // folder's unpack size.
        Folder f = a.folders[folderIndex];
        long end = channel.size();
        long start = 32 + a.packPos;
        int first = (int) a.folderPackStart[folderIndex];
        long[] packStart = new long[f.packedStreams.length];
        // Starts are found by adding up every earlier packed size from 32 + packPos. Example:
        // packPos 0 and sizes [100, 40] make folder 1's stream start at 132. Each region is
        // checked against the channel size before it is used.
        for (int p = 0; p < first + f.packedStreams.length; p++) {
            if (p >= first) {
                packStart[p - first] = start;
            }
            if (start > end || a.packSizes[p] > end - start) {
                throw new IOException("corrupt 7z archive: packed data beyond the end of the file");
            }
            start += a.packSizes[p];
        }
        // Decoding starts at the chain's main output and pulls the other coders in by recursion.
        InputStream s = coderOutput(a, f, (int) f.mainOutIndex(), packStart, first, 0);
        long size = f.unpackSize();
        if (f.hasCrc && f.numUnpackSubStreams == 1) {
            // Single-file folders carry their CRC on the folder.
            return new CrcCheckingStream(new BoundedInputStream(s, size), size, f.crc,
                    "folder");
        }
        // With several substreams the folder CRC is not checked here; each EntryStream checks its
        // own file's CRC.
        return new BoundedInputStream(s, size);
    }

    /** The decoded stream for one out-stream of a folder's coder chain. */
    private InputStream coderOutput(Archive a, Folder f, int outIndex, long[] packStart,
            int firstPack, int depth) throws IOException {
        // Recursion follows bind pairs, so a cycle in corrupt bind pairs stops here rather than
        // overflowing the stack.
        if (depth > 32) {
            throw new IOException("corrupt 7z folder: coder loop");
        }
        int ci = 0;
        int outBase = 0;
        int inBase = 0;
        // Finds the coder that owns outIndex by adding up out-stream counts, tracking that coder's
        // first in-stream index as it goes. Example: coders with 1 and 2 outputs put outIndex 2 in
        // coder 1, with outBase 1.
        while (ci < f.coders.length && outIndex >= outBase + f.coders[ci].numOut) {
            outBase += f.coders[ci].numOut;
            inBase += f.coders[ci].numIn;
            ci++;
        }
        if (ci == f.coders.length) {
            throw new IOException("corrupt 7z folder: bad stream index");
        }
        Coder c = f.coders[ci];
        // Only coders with one input and one output are decoded; anything else ends in the
        // exception below.
        if (c.numIn == 1 && c.numOut == 1) {
            int inIndex = inBase;
            InputStream input = null;
            // A bound input is fed by another coder's output, which is decoded recursively.
            for (long[] bp : f.bindPairs) {
                if (bp[0] == inIndex) {
                    input = coderOutput(a, f, (int) bp[1], packStart, firstPack, depth + 1);
                }
            }
            // An unbound input must be one of the folder's packed streams, read straight from its
            // region of the channel.
            if (input == null) {
                int p = -1;
                for (int x = 0; x < f.packedStreams.length; x++) {
                    if (f.packedStreams[x] == inIndex) {
                        p = x;
                    }
                }
                if (p < 0) {
                    throw new IOException("corrupt 7z folder: input not bound");
                }
                input = new ChannelRegionInputStream(channel, packStart[p], a.packSizes[firstPack + p]);
            }
            // Coders.decode gets the coder id and properties, the input, the expected size of this
            // out-stream, the password and the memory limit.
            return Coders.decode(c.id, c.props, input, f.unpackSizes[outIndex], password, memoryLimitKb);
        }
        throw new IOException("7z coder " + Coders.hex(c.id) + " with " + c.numIn
                + " inputs is not supported (BCJ2?)");
    }

    /**
     * A read-only view in archive order, including directories and empty files.
     */
    public Iterable<SevenZArchiveEntry> getEntries() {
        return Collections.unmodifiableList(Arrays.asList(archive.files));
    }

    /** Advance to the next entry and open its data. */
    public SevenZArchiveEntry getNextEntry() throws IOException {
        // Draining the unread rest of the previous entry leaves the shared folder stream at the
        // start of the next file's bytes.
        if (entryStream != null) {
            entryStream.drain();
        }
        entryStream = null;
        currentEntry++;
        if (currentEntry >= archive.files.length) {
            return null;
        }
        SevenZArchiveEntry e = archive.files[currentEntry];
        int folder = archive.fileFolder[currentEntry];
        if (folder >= 0) {
            // Files of one folder are consecutive, so the folder stream is opened once and reused
            // until the folder changes; the previous one is closed first.
            if (folder != currentFolder) {
                if (folderStream != null) {
                    folderStream.close();
                }
                folderStream = folderInput(archive, folder);
                currentFolder = folder;
            }
            // Empty-stream entries leave entryStream null, so read returns -1 for them at once.
            entryStream = new EntryStream(folderStream, e);
        }
        return e;
    }

    /**
     * A one-byte read that goes through the bulk path, so the size and CRC checks still apply.
     */
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // Returns -1 before the first getNextEntry, after the last one, and for entries without
        // data.
        if (entryStream == null) {
            return -1;
        }
        return entryStream.read(b, off, len);
    }

    /** A stream over one entry, skipping the files before it in its folder. */
    public InputStream getInputStream(SevenZArchiveEntry entry) throws IOException {
        // Entries are matched by identity, so the argument must be an object returned by this
        // instance.
        int idx = -1;
        for (int x = 0; x < archive.files.length; x++) {
            if (archive.files[x] == entry) {
                idx = x;
            }
        }
        if (idx < 0) {
            throw new IllegalArgumentException("entry is not from this archive");
        }
        int folder = archive.fileFolder[idx];
        if (folder < 0) {
            // An empty-stream entry has no bytes to decode.
            return InputStream.nullInputStream();
        }
        // A new folder stream, separate from the one getNextEntry uses, so this call does not
        // disturb sequential reading; the caller closes it.
        InputStream in = folderInput(archive, folder);
        // The bytes of every earlier file in the folder are skipped, which costs decoding them.
        for (int x = archive.folderFirstFile[folder]; x < idx; x++) {
            if (archive.fileFolder[x] == folder) {
                long left = archive.files[x].getSize();
                while (left > 0) {
                    // When skip makes no progress, a one-byte read tells a stalled skip apart from
                    // end of stream.
                    long s = in.skip(left);
                    if (s <= 0) {
                        if (in.read() < 0) {
                            throw new EOFException("7z folder ended early");
                        }
                        s = 1;
                    }
                    left -= s;
                }
            }
        }
        return new EntryStream(in, entry);
    }

    @Override
    public void close() throws IOException {
        // Only the sequential folder stream is closed here; streams returned by getInputStream
        // belong to the caller.
        if (folderStream != null) {
            folderStream.close();
        }
        // Zeroing the stored copy means reads that need the password fail after close.
        if (password != null) {
            Arrays.fill(password, '\0');
        }
        if (ownChannel) {
            channel.close();
        }
    }

    /** One entry's bytes from its folder stream. */
    private static final class EntryStream extends InputStream {

        /**
         * Every read goes through the size and CRC check.
         */
        private final CrcCheckingStream in;

        EntryStream(InputStream folder, SevenZArchiveEntry e) {
            // -1 marks an entry without a recorded CRC; real CRC values are never negative once
            // masked.
            this.in = new CrcCheckingStream(new BoundedInputStream(folder, e.getSize()),
                    e.getSize(), e.getHasCrc() ? e.getCrcValue() : -1, e.getName());
        }

        @Override
        public int read() throws IOException {
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }

        /**
         * Reading to end of stream also runs the size and CRC check, so a damaged skipped entry
         * fails the next getNextEntry.
         */
        void drain() throws IOException {
            byte[] b = new byte[65536];
            while (in.read(b, 0, b.length) >= 0) {
                // skip to the end of this entry's bytes
            }
        }
    }

    /** Checks the size and CRC of the bytes read once the stream ends. */
    static final class CrcCheckingStream extends InputStream {
        private final InputStream in;
        private final long size;
        private final long crc; // -1: no CRC recorded
        private final String what;
        private final CRC32 c = new CRC32();
        /**
         * Counts the bytes actually delivered, compared with size at end of stream.
         */
        private long got = 0;
        /**
         * Ensures the check runs only on the first end of stream, so later reads that return -1 do
         * not throw again.
         */
        private boolean checked = false;

        CrcCheckingStream(InputStream in, long size, long crc, String what) {
            this.in = in;
            this.size = size;
            this.crc = crc;
            this.what = what;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // The CRC is updated only with bytes actually returned, in the caller's buffer range.
            int n = in.read(b, off, len);
            if (n > 0) {
                c.update(b, off, n);
                got += n;
            } else if (n < 0 && !checked) {
                checked = true;
                // A short stream is reported as an EOFException naming the entry or "folder" and
                // the byte counts.
                if (got != size) {
                    throw new EOFException("7z data of " + what + " ended after " + got + " of " + size + " bytes");
                }
                // A crc of -1 skips the comparison but not the length check above.
                if (crc >= 0 && c.getValue() != crc) {
                    throw new IOException("7z CRC mismatch for " + what);
                }
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            // Closes the wrapped stream, so closing an entry from getInputStream also closes its
            // folder stream.
            in.close();
        }
    }
}
