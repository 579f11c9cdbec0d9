package com.branevik.as2core.inbound;

import com.branevik.as2core.mime.MimeHeaders;
import com.branevik.as2core.util.Hex;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

/**
 * One message part the session accepted, staged as a file and described by its name, content
 * type, size, SHA-256 digest and MIME headers.
 */
public record ReceivedPayload(
        int index,
        Path file,
        String filename,
        String rawFilename,
        String contentType,
        long size,
        byte[] sha256,
        MimeHeaders headers
) {
    /** The digest is defensively copied. */
    public ReceivedPayload {
        sha256 = sha256 == null ? null : sha256.clone();
    }

    /** Defensive copy of the digest. */
    public byte[] sha256() {
        return sha256 == null ? null : sha256.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReceivedPayload p
                && (index == p.index && size == p.size
                && Objects.equals(file, p.file)
                && Objects.equals(filename, p.filename)
                && Objects.equals(rawFilename, p.rawFilename)
                && Objects.equals(contentType, p.contentType)
                && Arrays.equals(sha256, p.sha256)
                && Objects.equals(headers, p.headers));
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, file, filename, contentType, size) * 31 + Arrays.hashCode(sha256);
    }

    /** The digest as hex rather than raw bytes. */
    @Override
    public String toString() {
        return "ReceivedPayload[index=" + index
                + ", file=" + file
                + ", filename=" + filename
                + ", contentType=" + contentType
                + ", size=" + size
                + ", sha256=" + Hex.encode(sha256) + "]";
    }
}
