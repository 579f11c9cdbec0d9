package com.branevik.as2core.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * Lenient Base64 (standard alphabet, embedded CRLF and other whitespace skipped inline)
 * decoding read-through stream. Invalid characters, misplaced padding and data after the
 * padding are reported as {@link MimeException}.
 */
final class Base64DecoderStream extends InputStream {

    private static final int WS = -2;
    private static final int PAD = -3;
    private static final int BAD = -1;

    private static final int[] DECODE = new int[256];

    static {
        Arrays.fill(DECODE, BAD);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < alphabet.length(); i++) {
            DECODE[alphabet.charAt(i)] = i;
        }
        for (int c : new int[] {' ', '\t', '\r', '\n', 11, 12}) {
            DECODE[c] = WS;
        }
        DECODE['='] = PAD;
    }

    private final InputStream in;
    private final byte[] inBuf = new byte[8192];
    private int inPos;
    private int inLim;
    private boolean finished;

    // 0-3 significant bits-bearing sextets accumulated for the current quantum
    private int quantum;
    private int qCount;
    // padState: 0 = no pad character seen yet, 1 = first '=' seen (one more allowed), 2 = done
    private int padState;

    // at most 3 pending output bytes
    private final byte[] pending = new byte[3];
    private int pendingPos;
    private int pendingLim;

    // bytes fully consumed from `in` and handed to the decoder (whitespace inclusive)
    private long consumed;

    private final byte[] one = new byte[1];
    private MimeException failure;

    Base64DecoderStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) {
            return 0;
        }
        if (failure != null) {
            throw failure;
        }
        int n = 0;
        try {
            while (n < len) {
                if (pendingPos < pendingLim) {
                    b[off + (n++)] = pending[pendingPos++];
                    continue;
                }
                if (finished) {
                    break;
                }
                if (inPos != inLim) {
                    // fast path: emit whole decoded quanta while no '=' has been seen yet
                    while (inPos < inLim && len - n >= 3) {
                        int c = inBuf[inPos] & 0xFF;
                        int v = DECODE[c];
                        if (v < 0 || padState != 0) {
                            break;
                        }
                        inPos++;
                        consumed++;
                        quantum = (quantum << 6) | v;
                        if (++qCount == 4) {
                            b[off + (n++)] = (byte) (quantum >> 16);
                            b[off + (n++)] = (byte) (quantum >> 8);
                            b[off + (n++)] = (byte) quantum;
                            quantum = 0;
                            qCount = 0;
                        }
                    }
                    if (inPos < inLim && n < len) {
                        slowStep(inBuf[inPos++] & 0xFF); // one character, may (re)enter pending mode
                        consumed++;
                    }
                    continue;
                }
                if (n > 0) {
                    break; // return what we have; never block for more than was asked
                }
                int r = in.read(inBuf, 0, inBuf.length);
                if (r < 0) {
                    finish();
                    continue;
                }
                inPos = 0;
                inLim = r;
            }
        } catch (MimeException e) {
            failure = e;
            if (n > 0) {
                return n; // data recovered before the malformation point; the error follows on the next read
            }
            throw e;
        }
        return n == 0 ? -1 : n;
    }

    private void slowStep(int c) throws MimeException {
        int v = DECODE[c];
        if (v == WS) {
            return;
        }
        if (v == BAD) {
            throw new MimeException("invalid base64 character 0x" + Integer.toHexString(c)
                    + " at offset " + consumed);
        }
        if (v == PAD) {
            if (padState == 1) {
                padState = 2; // second '=' of "XX=="
                return;
            }
            if (padState == 2 || qCount < 2) {
                throw new MimeException("misplaced base64 padding at offset " + consumed);
            }
            emitPartial();
            padState = qCount == 2 ? 1 : 2;
            qCount = 0;
            quantum = 0;
            return;
        }
        if (padState != 0) {
            throw new MimeException("base64 data after the padding at offset " + consumed);
        }
        quantum = (quantum << 6) | v;
        if (++qCount == 4) {
            pending[0] = (byte) (quantum >> 16);
            pending[1] = (byte) (quantum >> 8);
            pending[2] = (byte) quantum;
            pendingPos = 0;
            pendingLim = 3;
            quantum = 0;
            qCount = 0;
        }
    }

    /** Flushes a 2- or 3-character partial quantum. Only called with qCount in {2,3}. */
    private void emitPartial() {
        pendingPos = 0;
        if (qCount == 2) {
            pending[0] = (byte) (quantum >> 4);
            pendingLim = 1;
        } else {
            pending[0] = (byte) (quantum >> 10);
            pending[1] = (byte) (quantum >> 2);
            pendingLim = 2;
        }
    }

    private void finish() throws MimeException {
        finished = true;
        if (qCount == 1) {
            throw new MimeException("truncated base64 data: a final quantum of one character");
        }
        if (qCount > 1) {
            emitPartial();
            qCount = 0;
        }
    }

    @Override
    public int available() {
        return pendingLim - pendingPos;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
