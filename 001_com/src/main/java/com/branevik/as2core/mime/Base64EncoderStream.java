/*
 * Encodes the bytes written to it as Base64 text for an underlying stream. Input is taken three
 * bytes at a time, encode turns each group into four alphabet characters, and put appends them to
 * a staging buffer, starting a new CRLF line every 76 characters. Bytes that do not fill a group
 * wait in carry until more arrive, or until close pads them with '='. The staged text reaches the
 * underlying stream only when the buffer nears full, on flush, or on close, so close must be
 * called to get the last group and the final CRLF.
 */
package com.branevik.as2core.mime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * RFC 2045 Base64 encoding stream: CRLF-wrapped lines not exceeding 76 characters, standard
 * alphabet with '=' padding, a final CRLF after non-empty output. Empty output for empty input.
 */
final class Base64EncoderStream extends OutputStream {

    static final int LINE = 76;

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .getBytes(StandardCharsets.US_ASCII);

    private final OutputStream out;
    // room for whole 76-char lines plus their CRLFs, coalesced to one downstream write on flush
    private final byte[] stage = new byte[(LINE + 2) * 64];
    private int stageLen;
    /**
     * Holds the 0 to 2 bytes left over between calls; carryLen drops back to 0 as soon as it
     * reaches 3.
     */
    private final byte[] carry = new byte[3];
    private int carryLen;
    /**
     * Characters on the current output line; a CRLF is only written before the 77th character, so
     * a full last line gets its line break from close.
     */
    private int linePos;
    /**
     * Records whether any character was produced, so empty input gets no trailing CRLF.
     */
    private boolean any;
    private boolean closed;

    Base64EncoderStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        if (closed) {
            throw new IOException("base64 encoder is closed");
        }
        carry[carryLen++] = (byte) b;
        if (carryLen == 3) {
            encode(carry[0], carry[1], carry[2]);
            carryLen = 0;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        if (closed) {
            throw new IOException("base64 encoder is closed");
        }
        int i = off;
        int end = off + len;
        // Fills a partly filled carry first, so bytes stay in order across calls.
        while (carryLen > 0 && i < end) {
            carry[carryLen++] = b[i++];
            if (carryLen == 3) {
                encode(carry[0], carry[1], carry[2]);
                carryLen = 0;
            }
        }
        while (end - i >= 3) {
            encode(b[i], b[i + 1], b[i + 2]);
            i += 3;
        }
        while (i < end) {
            carry[carryLen++] = b[i++];
        }
    }

    private void encode(byte b0, byte b1, byte b2) throws IOException {
        int v = (b0 & 0xFF) << 16 | (b1 & 0xFF) << 8 | (b2 & 0xFF);
        put(ALPHABET[v >>> 18]);
        put(ALPHABET[(v >>> 12) & 0x3F]);
        put(ALPHABET[(v >>> 6) & 0x3F]);
        put(ALPHABET[v & 0x3F]);
    }

    private void put(byte c) throws IOException {
        // Reserves 3 bytes, enough for a CRLF plus the character, before anything is written.
        if (stageLen + 3 > stage.length) {
            out.write(stage, 0, stageLen);
            stageLen = 0;
        }
        if (linePos == LINE) {
            stage[stageLen++] = '\r';
            stage[stageLen++] = '\n';
            linePos = 0;
        }
        stage[stageLen++] = c;
        linePos++;
        any = true;
    }

    @Override
    public void flush() throws IOException {
        if (stageLen > 0) {
            out.write(stage, 0, stageLen);
            stageLen = 0;
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        // For one leftover byte 0x4D, v is 0x4D0000, giving indexes 19 and 16, so the output is
        // "TQ==".
        if (carryLen == 1) {
            int v = (carry[0] & 0xFF) << 16;
            put(ALPHABET[v >>> 18]);
            put(ALPHABET[(v >>> 12) & 0x3F]);
            put((byte) '=');
            put((byte) '=');
        } else if (carryLen == 2) {
            // Two leftover bytes give three characters and one '='.
            int v = (carry[0] & 0xFF) << 16 | (carry[1] & 0xFF) << 8;
            put(ALPHABET[v >>> 18]);
            put(ALPHABET[(v >>> 12) & 0x3F]);
            put(ALPHABET[(v >>> 6) & 0x3F]);
            put((byte) '=');
        }
        carryLen = 0;
        if (any) {
            // put only reserved room for its own character, so the CRLF needs its own room check.
            if (stageLen + 2 > stage.length) {
                out.write(stage, 0, stageLen);
                stageLen = 0;
            }
            stage[stageLen++] = '\r';
            stage[stageLen++] = '\n';
        }
        flush();
    }
}
