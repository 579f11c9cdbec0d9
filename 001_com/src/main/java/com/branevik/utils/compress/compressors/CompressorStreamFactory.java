/*
 * Turns a format name, or a name found in a stream's first bytes, into a matching decompressing or
 * compressing stream. The stream-only create call buffers the input, peeks up to 16 bytes through
 * detect, then hands that same buffered stream to the name-based create, which switches on the
 * lower-cased name. The decompressUntilEOF flag and the memory limit fixed at construction are
 * passed only to the decoders that take them. IOExceptions raised while a stream is being opened
 * come back as CompressorException with the original as cause.
 */
package com.branevik.utils.compress.compressors;

import com.branevik.utils.compress.compressors.bzip2.BZip2CompressorInputStream;
import com.branevik.utils.compress.compressors.bzip2.BZip2CompressorOutputStream;
import com.branevik.utils.compress.compressors.deflate64.Deflate64CompressorInputStream;
import com.branevik.utils.compress.compressors.gzip.GzipCompressorInputStream;
import com.branevik.utils.compress.compressors.gzip.GzipCompressorOutputStream;
import com.branevik.utils.compress.compressors.lzma.LZMACompressorInputStream;
import com.branevik.utils.compress.compressors.lzma.LZMACompressorOutputStream;
import com.branevik.utils.compress.compressors.xz.XZCompressorInputStream;
import com.branevik.utils.compress.compressors.xz.XZCompressorOutputStream;
import com.branevik.utils.compress.compressors.z.ZCompressorInputStream;
import com.branevik.utils.compress.compressors.z.ZCompressorOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class CompressorStreamFactory {

    /**
     * These names are what the create methods accept, matched case-insensitively, and what detect
     * returns; detect can return zstd, lz4-framed, snappy-framed and pack200, which neither create
     * method builds, so those names end in a CompressorException.
     */
    public static final String BZIP2 = "bzip2";

    public static final String GZIP = "gz";

    public static final String XZ = "xz";

    public static final String LZMA = "lzma";

    public static final String Z = "z";

    public static final String DEFLATE = "deflate";

    public static final String PACK200 = "pack200";

    public static final String SNAPPY_FRAMED = "snappy-framed";

    public static final String SNAPPY_RAW = "snappy-raw";

    public static final String LZ4_BLOCK = "lz4-block";

    public static final String LZ4_FRAMED = "lz4-framed";

    public static final String ZSTANDARD = "zstd";

    public static final String BROTLI = "br";

    public static final String DEFLATE64 = "deflate64";

    /**
     * Default for the two-argument create call; only gzip, bzip2 and xz decoders receive it.
     */
    private final boolean decompressConcatenated;

    /**
     * Passed to the xz, lzma and Z decoders; -1 is what the shorter constructors supply.
     */
    private final int memoryLimitInKb;

    public CompressorStreamFactory() {
        this(true, -1);
    }

    public CompressorStreamFactory(final boolean decompressUntilEOF) {
        this(decompressUntilEOF, -1);
    }

    public CompressorStreamFactory(final boolean decompressUntilEOF, final int memoryLimitInKb) {
        this.decompressConcatenated = decompressUntilEOF;
        this.memoryLimitInKb = memoryLimitInKb;
    }

    /**
     * Auto-detects the compressor format of a stream from its leading signature bytes.
     *
     * @param in the stream (must support mark/reset)
     * @return one of the compressor-name constants in this class
     * @throws CompressorException if no known signature matches
     */
    public static String detect(final InputStream in) throws CompressorException {
        // Mark support is required because the signature bytes are read and then pushed back for
        // the decoder.
        if (!in.markSupported()) {
            throw new IllegalArgumentException("detect needs a stream that supports mark/reset");
        }
        final byte[] sig = new byte[16];
        int n;
        try {
            // The mark limit equals the number of bytes read, so the reset that follows stays
            // valid.
            in.mark(sig.length);
            // readNBytes keeps reading until 16 bytes or end of stream, so n can be smaller; an
            // empty stream gives 0, which matches nothing and leads to the exception below.
            n = in.readNBytes(sig, 0, sig.length);
            // Rewinding means the decoder created later still sees the signature bytes it checks
            // itself.
            in.reset();
        } catch (final IOException e) {
            throw new CompressorException("cannot read the signature", e);
        }
        final String name = detect(sig, n);
        if (name == null) {
            throw new CompressorException("no compressor found for the stream signature");
        }
        return name;
    }

    /**
     * Tests run in a fixed order and the first match wins; every check is bounded by n, so bytes
     * past a short read are never trusted.
     */
    static String detect(final byte[] sig, final int n) {
        if (GzipCompressorInputStream.matches(sig, n)) {
            return GZIP;
        }
        if (BZip2CompressorInputStream.matches(sig, n)) {
            return BZIP2;
        }
        if (XZCompressorInputStream.matches(sig, n)) {
            return XZ;
        }
        if (ZCompressorInputStream.matches(sig, n)) {
            return Z;
        }
        // zlib ("deflate") header: CM = 8, CINFO <= 7, (CMF*256+FLG) % 31 == 0
        if (n >= 2 && (sig[0] & 0x0f) == 8 && ((sig[0] & 0xff) >>> 4) <= 7
                && ((((sig[0] & 0xff) << 8) | (sig[1] & 0xff)) % 31) == 0) {
            // For example 78 9C gives CM 8, CINFO 7 and 0x789C = 30876 = 31 × 996, so it is
            // reported as deflate; the & 0xff masks keep the bytes unsigned before shifting.
            return DEFLATE;
        }
        // pack200 magic CAFED00D
        if (n >= 4 && (sig[0] & 0xff) == 0xCA && (sig[1] & 0xff) == 0xFE && (sig[2] & 0xff) == 0xD0 && (sig[3] & 0xff) == 0x0D) {
            return PACK200;
        }
        // zstd frame magic 28 B5 2F FD
        if (n >= 4 && (sig[0] & 0xff) == 0x28 && (sig[1] & 0xff) == 0xB5 && (sig[2] & 0xff) == 0x2F && (sig[3] & 0xff) == 0xFD) {
            return ZSTANDARD;
        }
        // lz4 frame magic 04 22 4D 18
        if (n >= 4 && (sig[0] & 0xff) == 0x04 && (sig[1] & 0xff) == 0x22 && (sig[2] & 0xff) == 0x4D && (sig[3] & 0xff) == 0x18) {
            return LZ4_FRAMED;
        }
        // snappy framed: stream identifier chunk FF 06 .. .. "sNa"
        if (n >= 10 && (sig[0] & 0xff) == 0xFF && sig[1] == 0x06 && sig[4] == 's' && sig[5] == 'N' && sig[6] == 'a') {
            // At least ten bytes must have been read, although only the first seven are inspected.
            return SNAPPY_FRAMED;
        }
        // LZMA is tried last, so any earlier signature takes precedence over it.
        if (LZMACompressorInputStream.matches(sig, n)) {
            return LZMA;
        }
        // Null means no match; the public detect turns it into a CompressorException.
        return null;
    }

    /**
     * @see #detect(InputStream)
     */
    public CompressorInputStream createCompressorInputStream(final InputStream in) throws CompressorException {
        // An existing BufferedInputStream is reused; otherwise a 64 KiB buffer is added because
        // detect needs mark and reset.
        final BufferedInputStream b = in instanceof BufferedInputStream ? (BufferedInputStream) in
                : new BufferedInputStream(in, 65536);
        // The buffered stream, not the original, must be decoded, because the buffer may already
        // hold bytes taken from the original; callers should stop reading the original after this
        // call.
        return createCompressorInputStream(detect(b), b);
    }

    public CompressorInputStream createCompressorInputStream(final String name, final InputStream in) throws CompressorException {
        // Uses the flag chosen at construction, true for the no-argument constructor.
        return createCompressorInputStream(name, in, this.decompressConcatenated);
    }

    public CompressorInputStream createCompressorInputStream(final String name, final InputStream in, final boolean decompressUntilEOF)
            throws CompressorException {
        // Nulls raise IllegalArgumentException, not CompressorException, so they bypass the
        // format-error handling.
        if (name == null || in == null) {
            throw new IllegalArgumentException("compressor name and stream must not be null");
        }
        // Locale.ROOT keeps case folding independent of the default locale, so GZ or Deflate still
        // match the constants.
        final String n = name.toLowerCase(Locale.ROOT);
        try {
            switch (n) {
            case GZIP:
                return new GzipCompressorInputStream(in, decompressUntilEOF);
            case BZIP2:
                return new BZip2CompressorInputStream(in, decompressUntilEOF);
            case XZ:
                return new XZCompressorInputStream(in, decompressUntilEOF, memoryLimitInKb);
            case LZMA:
                // LZMA and Z ignore decompressUntilEOF and take only the memory limit.
                return new LZMACompressorInputStream(in, memoryLimitInKb);
            case Z:
                return new ZCompressorInputStream(in, memoryLimitInKb);
            case DEFLATE:
                // InflaterInputStream with its default Inflater expects zlib-wrapped data, the
                // format detect checks for; wrap adds the byte counting the return type requires.
                return wrap(new InflaterInputStream(in));
            case DEFLATE64:
                return new Deflate64CompressorInputStream(in);
            case PACK200:
                // Always throws, even though detect can still report this name.
                throw new CompressorException("PACK200 is no longer supported (removed in BraneVik 12; it was already broken and the JDK dropped it)");
            default:
                throw new CompressorException("compressor '" + name + "' is not available");
            }
        } catch (final IOException e) {
            // Any IOException from a decoder constructor, such as a bad or short header, becomes a
            // CompressorException whose message carries the original text.
            throw new CompressorException("cannot open " + name + " data: " + e.getMessage(), e);
        }
    }

    /**
     * Writing has no DEFLATE64 case and takes neither the memory limit nor the decompressUntilEOF
     * flag.
     */
    public CompressorOutputStream createCompressorOutputStream(final String name, final OutputStream out) throws CompressorException {
        if (name == null || out == null) {
            throw new IllegalArgumentException("compressor name and stream must not be null");
        }
        final String n = name.toLowerCase(Locale.ROOT);
        try {
            switch (n) {
            case GZIP:
                return new GzipCompressorOutputStream(out);
            case BZIP2:
                return new BZip2CompressorOutputStream(out);
            case XZ:
                return new XZCompressorOutputStream(out);
            case LZMA:
                return new LZMACompressorOutputStream(out);
            case Z:
                return new ZCompressorOutputStream(out);
            case DEFLATE:
                // Default compression level with a 64 KiB internal buffer.
                final Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION);
                final DeflaterOutputStream d = new DeflaterOutputStream(out, def, 65536);
                // An adapter so the JDK deflater stream fits CompressorOutputStream; every call
                // forwards to d, and finish writes the remaining compressed data without closing
                // out.
                return new CompressorOutputStream() {
                    @Override
                    public void write(final int b) throws IOException { d.write(b); }
                    @Override
                    public void write(final byte[] b, final int off, final int len) throws IOException { d.write(b, off, len); }
                    @Override
                    public void finish() throws IOException { d.finish(); }
                    @Override
                    public void flush() throws IOException { d.flush(); }
                    @Override
                    public void close() throws IOException { try { d.close(); } finally { def.end(); } }
                };
            case PACK200:
                throw new CompressorException("PACK200 is no longer supported (removed in BraneVik 12; it was already broken and the JDK dropped it)");
            default:
                throw new CompressorException("compressor '" + name + "' is not available for writing");
            }
        } catch (final IOException e) {
            // Mirrors the input side: constructor IOExceptions are rethrown as CompressorException
            // keeping the cause.
            throw new CompressorException("cannot start " + name + " output: " + e.getMessage(), e);
        }
    }

    /** Wraps a plain stream as a CompressorInputStream that counts the bytes read. */
    private static CompressorInputStream wrap(final InputStream s) {
        // Every read path goes through count, so getBytesRead reports inflated bytes, not
        // compressed ones.
        return new CompressorInputStream() {
            @Override
            public int read() throws IOException {
                final int b = s.read();
                // End of stream returns -1 and adds nothing.
                if (b >= 0) { count(1); }
                return b;
            }
            // The -1 at end of stream is handed to count, which ignores it; skip is not
            // overridden, and InputStream.skip reads through this method, so skipped bytes are
            // counted too.
            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                final int n = s.read(b, off, len);
                count(n);
                return n;
            }
            // Closing the wrapper closes the inflater stream and, through it, the stream
            // underneath.
            @Override
            public void close() throws IOException { s.close(); }
        };
    }
}
