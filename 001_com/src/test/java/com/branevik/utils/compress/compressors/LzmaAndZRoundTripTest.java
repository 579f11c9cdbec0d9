package com.branevik.utils.compress.compressors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.utils.compress.compressors.lzma.LZMACompressorInputStream;
import com.branevik.utils.compress.compressors.lzma.LZMACompressorOutputStream;
import com.branevik.utils.compress.compressors.z.ZCompressorInputStream;
import com.branevik.utils.compress.compressors.z.ZCompressorOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** U1: the tree's own .lzma and .Z encoders, read back by its own decoders. */
class LzmaAndZRoundTripTest {

    private static byte[] sample() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            b.append("line ").append(i % 97).append(" of the transfer log\n");
        }
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void lzmaRoundTrip() throws Exception {
        byte[] data = sample();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (OutputStream out = new LZMACompressorOutputStream(packed)) {
            out.write(data);
        }
        byte[] bytes = packed.toByteArray();
        assertTrue(bytes.length < data.length / 4);
        assertTrue(LZMACompressorInputStream.matches(bytes, bytes.length));
        try (InputStream in = new LZMACompressorInputStream(new ByteArrayInputStream(bytes))) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    void zRoundTrip() throws Exception {
        byte[] data = sample();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (OutputStream out = new ZCompressorOutputStream(packed)) {
            out.write(data);
        }
        byte[] bytes = packed.toByteArray();
        assertTrue(ZCompressorInputStream.matches(bytes, bytes.length));
        try (InputStream in = new ZCompressorInputStream(new ByteArrayInputStream(bytes))) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }
}
