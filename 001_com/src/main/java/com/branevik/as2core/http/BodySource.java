/*
 * Declares the entity contract that lets hashing, signing and writing each open their own pass
 * over identical bytes. Both factories hand construction to the package-private carriers in
 * BodySources, which reject a null argument with IllegalArgumentException.
 */
package com.branevik.as2core.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * The wire-ready message entity, as many times as it is asked for. Signing and encrypting
 * make multiple passes over the same bytes — to compute a digest, to build the signature,
 * to write the body — so the entity is a supplier of fresh streams, not a stream itself.
 *
 * <p>{@link #of(byte[])} keeps everything in memory; {@link #of(Path)} re-reads a file on
 * every pass, so the source of truth stays on disk.
 *
 * <p>The bytes must not change between passes: they may be hashed in one pass and signed in
 * another, and a mismatch corrupts the message silently.
 */
public interface BodySource {

    /** A fresh stream over the whole body; every call starts at the first byte. The caller closes it. */
    InputStream open() throws IOException;

    /** The byte length, or {@code -1} when it cannot be determined. */
    long length();

    /** A source over bytes held in memory (must not be modified after this call). */
    static BodySource of(byte[] data) {
        return new BodySources.ByteArray(data);
    }

    /** A source that re-reads the file on every pass. The file must not change while a message is built from it. */
    static BodySource of(Path file) {
        // For this source, length() returns -1 when the file's size cannot be read.
        return new BodySources.FileBody(file);
    }
}
