package com.branevik.as2core.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Quoted-printable decoding as a stream (RFC 2045 Section 6.7), hardened for streaming input:
 *
 * <ul>
 *   <li>{@code =XX} with two hex digits decodes to one byte;</li>
 *   <li>{@code =} followed by spaces/tabs and a line break (or the end of input) is a soft line
 *       break and is removed; any other {@code =} passes through literally;</li>
 *   <li>a run of spaces/tabs before a line break (or the end of input) is removed; elsewhere it
 *       passes through literally;</li>
 *   <li>such runs are resolved within at most {@link #WS_CAP} bytes, so whitespace cannot grow
 *       the lookahead window without bound;</li>
 *   <li>{@code \n} alone also ends a line; a bare {@code \r} is passed through literally.</li>
 * </ul>
 */
final class QuotedPrintableDecoderStream extends InputStream {

    /** Max tab/space run resolved as one skip or literal copy; longer runs copy in chunks. */
    static final int WS_CAP = 1024;
    private static final int LOOKAHEAD = WS_CAP + 4; // '=' or whitespace run plus line break

    private final InputStream in;
    private final byte[] buf = new byte[16384];
    private int pos;
    private int lim;
    private boolean eof;
    private int literalWs;
    private final byte[] one = new byte[1];

    QuotedPrintableDecoderStream(InputStream in) { this.in = in; }

    @Override public int read() throws IOException {
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) return 0;
        int n = 0;
        while (n < len) {
            if (literalWs > 0) { // drain a literal run already resolved
                int k = Math.min(literalWs, len - n);
                System.arraycopy(buf, pos, b, off + n, k);
                pos += k;
                n += k;
                literalWs -= k;
                continue;
            }
            if (pos == lim) {
                if (n > 0) break;
                fill(1);
                if (pos == lim) break;
            }
            int c = buf[pos] & 0xff;
            if (c != '=' && c != ' ' && c != '\t') {
                // a plain run: copied as is up to the next '=', space or tab
                int end = pos + 1;
                int max = Math.min(lim, pos + (len - n));
                for (; end < max; end++) {
                    int d = buf[end];
                    if (d == '=' || d == ' ' || d == '\t') break;
                }
                System.arraycopy(buf, pos, b, off + n, end - pos);
                n += end - pos;
                pos = end;
                continue;
            }
            // '=' or a tab/space run: needs the lookahead window to resolve, so the result does
            // not depend on how the input arrives
            if (lim - pos < LOOKAHEAD && !eof) {
                if (n > 0) break;
                fill(LOOKAHEAD);
            }
            if (c == '=') {
                int hi = pos + 2 < lim ? MimeChars.hexValue(buf[pos + 1]) : -1;
                int lo = hi >= 0 ? MimeChars.hexValue(buf[pos + 2]) : -1;
                if (lo >= 0) { // hex escape
                    b[off + n++] = (byte) ((hi << 4) | lo);
                    pos += 3;
                    continue;
                }
                int j = skipWs(pos + 1);
                if (j - pos - 1 < WS_CAP) { // whitespace after the '=' ended within the cap
                    if (j == lim) { // EOF: the soft break consumes to the end of input
                        pos = lim;
                        continue;
                    }
                    int br = lineBreakAt(j);
                    if (br > 0) {
                        pos = j + br;
                        continue;
                    }
                }
                b[off + n++] = '='; // literal '=' - its whitespace resolves in a later iteration
                pos++;
                continue;
            }
            // tab/space run
            int j = skipWs(pos);
            int run = j - pos;
            if (run < WS_CAP && (j == lim || lineBreakAt(j) > 0)) {
                pos = j; // trailing whitespace is discarded
                continue;
            }
            // literal run: copy one capped chunk
            literalWs = Math.min(run, WS_CAP);
        }
        return n == 0 ? -1 : n;
    }

    private int skipWs(int from) {
        int j = from;
        int stop = Math.min(lim, from + WS_CAP);
        while (j < stop && (buf[j] == ' ' || buf[j] == '\t')) j++;
        return j;
    }

    /** Length of the line break at {@code j} (1 for LF, 2 for CRLF), or 0 if there is none. */
    private int lineBreakAt(int j) {
        if (j < lim && buf[j] == '\n') return 1;
        if (j + 1 < lim && buf[j] == '\r' && buf[j + 1] == '\n') return 2;
        return 0;
    }

    private void fill(int want) throws IOException {
        if (lim - pos >= want || eof) return;
        // sliding to the front preserves everything unconsumed
        if (pos > 0) {
            System.arraycopy(buf, pos, buf, 0, lim - pos);
            lim -= pos;
            pos = 0;
        }
        while (lim < want && !eof) {
            int r = in.read(buf, lim, buf.length - lim);
            if (r < 0) eof = true;
            else lim += r;
        }
    }

    @Override public void close() throws IOException { in.close(); }
}
