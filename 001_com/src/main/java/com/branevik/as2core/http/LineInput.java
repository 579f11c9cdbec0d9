package com.branevik.as2core.http;

import com.branevik.as2core.LimitExceededException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The bounded line reader behind the HTTP parsing in {@link HttpHeaders}: one instance
 * carries the buffer and the consumed-bytes budget across a whole block, so every line
 * of the block shares one budget.
 *
 * <p>The buffer is grown on demand, bounded by the budget, so its size follows the
 * bytes actually consumed.
 */
final class LineInput {

    private final InputStream in;

    /** Mutable so {@link #reset} can re-arm the reader with a new budget and label */
    private int max;
    private String limitName;

    private int used;
    private byte[] buf = new byte[128];

    /**
     * @param in        the stream, read one byte at a time so nothing past a line is
     *                  consumed
     * @param max       the budget in bytes: line content plus the terminating line breaks
     * @param limitName the name reported in a {@link LimitExceededException}
     */
    LineInput(InputStream in, int max, String limitName) {
        this.in = in;
        this.max = max;
        this.limitName = limitName;
    }

    /**
     * Re-arms the reader for the next block: the buffer stays, the consumed counter is
     * cleared and the budget and its label are replaced.
     *
     * @param max       the new budget in bytes
     * @param limitName the new name for a {@link LimitExceededException}
     */
    void reset(int max, String limitName) {
        this.max = max;
        this.limitName = limitName;
        this.used = 0;
    }

    int used() {
        return used;
    }

    /**
     * Reads one line, CRLF or bare LF terminated, and leaves the stream at the first
     * byte after the line break.
     *
     * @return the line length (break excluded) in {@link #at}/{@link #text} reach, or
     * {@code -1} for a clean EOF before any byte of the line
     * @throws LimitExceededException if the line does not end within the budget
     * @throws EOFException           if the stream ends inside a line
     * @throws IOException            for a CR not followed by LF, or if reading fails
     */
    int readLine() throws IOException {
        int len = 0;
        while (true) {
            int b = in.read();
            if (b < 0) {
                if (len == 0) {
                    return -1;
                }
                throw new EOFException("stream ended inside a line");
            }
            count();
            if (b == '\n') {
                return len;
            }
            if (b == '\r') {
                int next = in.read();
                if (next < 0) {
                    throw new EOFException("stream ended inside a line");
                }
                count();
                if (next != '\n') {
                    throw HttpSyntax.malformed("bare CR inside a line");
                }
                return len;
            }
            if (len == buf.length) {
                // Grow by doubling, capped at the budget: count() throws before a line
                // could outgrow it.
                buf = Arrays.copyOf(buf, Math.min(Math.max(buf.length * 2, 16), Math.max(max, 16)));
            }
            buf[len++] = (byte) b;
        }
    }

    /**
     * Charges one byte against the budget.
     */
    private void count() throws LimitExceededException {
        if (++used > max) {
            throw new LimitExceededException(limitName, max);
        }
    }

    /**
     * Returns the unsigned byte at {@code i}.
     */
    int at(int i) {
        return buf[i] & 0xff;
    }

    /**
     * Returns the first {@code len} bytes as ISO-8859-1 text, which keeps every byte
     * value distinct.
     *
     * @param len the byte count returned by {@link #readLine}
     * @return the line as text
     */
    String text(int len) {
        return new String(buf, 0, len, StandardCharsets.ISO_8859_1);
    }

}
