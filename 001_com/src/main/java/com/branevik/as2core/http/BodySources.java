/*
 * Holds the two BodySource implementations: one wraps a caller's array and one wraps a file path.
 * Each call to open starts an independent stream, so several passes never share a read position.
 */
package com.branevik.as2core.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** The in-memory and on-disk {@link BodySource} carriers. */
final class BodySources {

    private BodySources() {}

    /** A supplier over a byte array held in memory. */
    static final class ByteArray implements BodySource {
        private final byte[] data;

        ByteArray(byte[] data) {
            if (data == null) throw new IllegalArgumentException("data is null");
            // The array is stored by reference, not copied, so a later write to it changes what
            // every pass reads.
            this.data = data;
        }

        @Override
        public long length() {
            return data.length;
        }

        @Override
        public InputStream open() {
            // Every call wraps the same array in a new stream positioned at byte zero.
            return new ByteArrayInputStream(data);
        }

        @Override
        public String toString() {
            return "BodySource[" + data.length + " bytes in memory]";
        }
    }

    /** A supplier that re-reads a file on every pass. */
    static final class FileBody implements BodySource {
        private final Path file;

        FileBody(Path file) {
            if (file == null) throw new IllegalArgumentException("file is null");
            this.file = file;
        }

        @Override
        public long length() {
            try {
                // The size is read on every call, so it reflects the file at that moment, not at
                // construction.
                return Files.size(file);
            } catch (IOException | SecurityException e) {
                // An IOException or SecurityException both become -1 rather than propagating.
                return -1; // size unknown
            }
        }

        @Override
        public InputStream open() throws IOException {
            // A missing or unreadable file fails here with IOException on each pass, not at
            // construction.
            return Files.newInputStream(file);
        }

        @Override
        public String toString() {
            return "BodySource[" + file + "]";
        }
    }
}
