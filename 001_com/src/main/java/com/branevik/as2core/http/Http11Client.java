package com.branevik.as2core.http;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.util.Streams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a single HTTP/1.1 request to a {@link Socket} the caller has already connected, then
 * reads back exactly one response.
 */
public final class Http11Client {

    public static final int MAX_INTERIM_RESPONSES = 1000;

    /** Limit name for a response body larger than {@linkplain Options#maxResponseBytes()}. */
    public static final String LIMIT_RESPONSE = "maxHttpResponseBytes";

    /**
     * Limit name of the {@link LimitExceededException} raised when the peer sends more than
     * {@value #MAX_INTERIM_RESPONSES} interim (1xx) responses.
     */
    public static final String LIMIT_INTERIM = "maxInterimResponses";

    /** Upper bound on the read timeout while looking for a response after a failed write. */
    public static final int RECOVERY_WAIT_MILLIS = 5000;

    /** Minimum interval between two peeks for an early response during an upload. */
    public static final int EARLY_RESPONSE_PEEK_MILLIS = 250;
    private static final long PEEK_INTERVAL_NANOS = EARLY_RESPONSE_PEEK_MILLIS * 1_000_000L;

    private static final int IO_BUFFER = 8192;

    /**
     * @param readTimeoutMillis {@code SO_TIMEOUT} on each read, and the idle timeout on every
     *     write (see {@link WriteWatchdog})
     * @param expectContinue whether to advertise {@code Expect: 100-continue}
     * @param expectContinueWaitMillis how long to wait for the interim answer before sending the
     *     body anyway; {@code 0} disables the wait
     * @param maxResponseBytes refuse response bodies larger than this
     * @param maxHeaderBytes refuse a response head larger than this
     * @param chunkSize transfer buffer size
     */
    public record Options(int readTimeoutMillis, boolean expectContinue, int expectContinueWaitMillis,
                          int maxResponseBytes, int maxHeaderBytes, int chunkSize) {

        public Options {
            if (readTimeoutMillis < 0) {
                throw new IllegalArgumentException("readTimeoutMillis must not be negative: " + readTimeoutMillis);
            }
            if (expectContinueWaitMillis < 0) {
                throw new IllegalArgumentException(
                        "expectContinueWaitMillis must not be negative: " + expectContinueWaitMillis);
            }
            if (maxResponseBytes <= 0) {
                throw new IllegalArgumentException("maxResponseBytes must be positive: " + maxResponseBytes);
            }
            if (maxHeaderBytes < 16) {
                throw new IllegalArgumentException("maxHeaderBytes must be at least 16: " + maxHeaderBytes);
            }
            if (chunkSize <= 0) {
                throw new IllegalArgumentException("chunkSize must be positive: " + chunkSize);
            }
        }

        /**
         * @return the default options
         */
        public static Options defaults() {
            return new Options(120_000, true, 5000, 1024 * 1024, 64 * 1024, 64 * 1024);
        }

        /**
         * @param ms read timeout in milliseconds
         * @return a copy of these options with the given read timeout
         */
        public Options withReadTimeoutMillis(int ms) {
            return new Options(ms, expectContinue, expectContinueWaitMillis, maxResponseBytes, maxHeaderBytes, chunkSize);
        }

        /**
         * @param v whether to advertise {@code Expect: 100-continue}
         * @return a copy of these options with the given setting
         */
        public Options withExpectContinue(boolean v) {
            return new Options(readTimeoutMillis, v, expectContinueWaitMillis, maxResponseBytes, maxHeaderBytes, chunkSize);
        }

        /**
         * @param ms how long to wait for an {@code Expect: 100-continue} answer, in milliseconds
         * @return a copy of these options with the given wait
         */
        public Options withExpectContinueWaitMillis(int ms) {
            return new Options(readTimeoutMillis, expectContinue, ms, maxResponseBytes, maxHeaderBytes, chunkSize);
        }

        /**
         * @param max the largest response body accepted, in bytes
         * @return a copy of these options with the given limit
         */
        public Options withMaxResponseBytes(int max) {
            return new Options(readTimeoutMillis, expectContinue, expectContinueWaitMillis, max, maxHeaderBytes, chunkSize);
        }

        /**
         * @param max the largest response head accepted, in bytes
         * @return a copy of these options with the given limit
         */
        public Options withMaxHeaderBytes(int max) {
            return new Options(readTimeoutMillis, expectContinue, expectContinueWaitMillis, maxResponseBytes, max, chunkSize);
        }

        /**
         * @param size buffer size, in bytes
         * @return a copy of these options with the given buffer size
         */
        public Options withChunkSize(int size) {
            return new Options(readTimeoutMillis, expectContinue, expectContinueWaitMillis, maxResponseBytes, maxHeaderBytes, size);
        }
    }

    /** Written by the client; a caller-supplied copy would produce an ambiguous request. */
    private static final String[] RESERVED = {"Host", "Content-Length", "Transfer-Encoding", "Expect"};

    private final Options options;

    /** Whether an upload polls the input side for a response the peer sends early. */
    private final boolean watchForEarlyResponse;

    /**
     * @param options the options (see also {@link Options#defaults()})
     */
    public Http11Client(Options options) {
        this(options, true);
    }

    /**
     * @param options the options (see also {@link Options#defaults()})
     * @param watchForEarlyResponse {@code false} skips polling for an early response while the
     *     body is uploaded
     */
    Http11Client(Options options, boolean watchForEarlyResponse) {
        if (options == null) {
            throw new IllegalArgumentException("options is null");
        }
        this.options = options;
        this.watchForEarlyResponse = watchForEarlyResponse;
    }

    /**
     * @return the options in effect
     */
    public Options options() {
        return options;
    }

    /**
     * Sends one request and returns the final response.
     *
     * @param socket connected socket, owned by the caller
     * @param method request method, an HTTP token
     * @param hostHeader host header value
     * @param target request-target, sent verbatim
     * @param extraHeaders extra headers to send as-is, or {@code null} for none; {@code Host},
     *     {@code Content-Length}, {@code Transfer-Encoding} and {@code Expect} are written by the
     *     client and must not be supplied
     * @param body request body, or {@code null} for none
     * @return the final response (status {@code >= 200}); a chunked body is already decoded,
     *     content-codings are left to the caller
     * @throws ResponseTooLargeException the response body exceeds the configured limit
     * @throws As2Exception protocol violation
     * @throws IOException socket failure
     */
    public HttpResponse send(Socket socket, String method, String hostHeader, String target,
                             HttpHeaders extraHeaders, BodySource body) throws IOException {
        if (socket == null) {
            throw new IllegalArgumentException("socket is null");
        }
        if (!HttpSyntax.isToken(method)) {
            throw new IllegalArgumentException("method is not a token: " + method);
        }
        if (hostHeader == null || !HttpSyntax.isVisibleAscii(hostHeader)) {
            throw new IllegalArgumentException("Host value must be visible US-ASCII");
        }
        if (target == null || target.isEmpty() || !HttpSyntax.isVisibleAscii(target)) {
            throw new IllegalArgumentException("request-target must be non-empty visible US-ASCII");
        }
        HttpHeaders extra = extraHeaders == null ? new HttpHeaders() : extraHeaders;
        for (String reserved : RESERVED) {
            if (extra.contains(reserved)) {
                throw new IllegalArgumentException(reserved + " is written by the client, not passed in");
            }
        }
        long length = 0;
        if (body != null) {
            length = body.length();
            if (length < -1) {
                throw new IllegalArgumentException("BodySource.length() must be -1 or more: " + length);
            }
        }
        if (!socket.isConnected() || socket.isClosed()) {
            throw new IllegalStateException("socket is not connected");
        }
        return new Exchange(socket, method, body, length).run(hostHeader, target, extra);
    }

    /** The state of one exchange. */
    private final class Exchange {
        private final Socket socket;
        private final String method;
        private final BodySource body;
        private final long length;
        private BufferedInputStream in;
        private OutputStream out;
        private WriteWatchdog watchdog;
        private int interim;

        /** A success response read while the upload was still running. */
        private Head heldSuccess;
        private long lastPeek;
        /** A peek saw the end of the stream or failed; no further peeks are made. */
        private boolean peekFailed;
        /** The whole request has been written; reported with an oversized response. */
        private boolean requestSent;

        Exchange(Socket socket, String method, BodySource body, long length) {
            this.socket = socket;
            this.method = method;
            this.body = body;
            this.length = length;
        }

        HttpResponse run(String host, String target, HttpHeaders extra) throws IOException {
            socket.setSoTimeout(options.readTimeoutMillis());
            this.in = new BufferedInputStream(socket.getInputStream(), IO_BUFFER);
            // The watchdog guards every write of the exchange and is disarmed when it ends.
            this.watchdog = new WriteWatchdog(socket, socket.getOutputStream(), options.readTimeoutMillis());
            try {
                this.out = new BufferedOutputStream(watchdog, IO_BUFFER);
                return exchange(host, target, extra);
            } finally {
                watchdog.disarm();
            }
        }

        /** One request, from the first header byte to the final response. */
        private HttpResponse exchange(String host, String target, HttpHeaders extra) throws IOException {
            boolean hasBody = body != null && length != 0;
            boolean expectContinue = hasBody && options.expectContinue();

            byte[] head = requestHead(host, target, extra, expectContinue);
            try {
                out.write(head);
                out.flush();
            } catch (IOException e) {
                return recover(e);
            }

            if (expectContinue && options.expectContinueWaitMillis() > 0) {
                Head early = awaitContinue();
                if (early != null) {
                    return finish(early);
                }
            }
            if (hasBody) {
                return upload();
            }
            requestSent = true;
            return finish(readFinalHead());
        }

        /**
         * Serialises the request head.
         *
         * @param expectContinue whether to advertise {@code Expect: 100-continue}
         * @return the raw header block, terminated by the blank line
         */
        private byte[] requestHead(String host, String target, HttpHeaders extra, boolean expectContinue) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
            StringBuilder sb = new StringBuilder(256);
            sb.append(method).append(' ').append(target).append(" HTTP/1.1\r\n");
            sb.append("Host: ").append(host).append("\r\n");
            bos.writeBytes(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            bos.writeBytes(extra.toBytes());

            sb.setLength(0);
            if (body == null) {
                if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
                    sb.append("Content-Length: 0\r\n");
                }
            } else if (length < 0) {
                sb.append("Transfer-Encoding: chunked\r\n");
            } else {
                sb.append("Content-Length: ").append(length).append("\r\n");
            }
            if (!extra.contains("Connection")) {
                sb.append("Connection: close\r\n");
            }
            if (expectContinue) {
                sb.append("Expect: 100-continue\r\n");
            }
            sb.append("\r\n");
            bos.writeBytes(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            return bos.toByteArray();
        }

        /**
         * Waits for the {@code 100-continue} answer.
         *
         * @return the final response (status {@code >= 300}) if the peer answered before the
         *     body; {@code null} to send the body
         */
        private Head awaitContinue() throws IOException {
            long deadline = System.nanoTime() + (long) options.expectContinueWaitMillis() * 1_000_000L;
            while (true) {
                long left = (deadline - System.nanoTime()) / 1_000_000L;
                if (left <= 0) {
                    return null;
                }
                socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, left));
                int first;
                try {
                    in.mark(1);
                    first = in.read();
                } catch (SocketTimeoutException e) {
                    return null;
                } finally {
                    socket.setSoTimeout(options.readTimeoutMillis());
                }
                if (first < 0) {
                    throw new As2Exception(Failure.TRANSPORT, "connection closed before a response arrived");
                }
                in.reset();
                Head h = readHead();
                if (h.status == 100) {
                    return null;
                }
                if (h.status >= 200 && h.status < 300) {
                    // A success before the body was sent: hand the finished response out
                    // without uploading the body.
                    throw new EarlySuccessException(finish(h));
                }
                if (h.status >= 300) {
                    return h;
                }
                interim(h);
            }
        }

        /**
         * Streams the body.
         * <p>
         * While the bytes go out, the input side is polled: a response of status {@code >= 300}
         * arriving during the transfer ends the upload. A success response is held and the
         * upload completes regardless.
         *
         * @return the final response
         */
        private HttpResponse upload() throws IOException {
            InputStream src = body.open();
            if (src == null) {
                throw new IllegalStateException("BodySource.open() returned null");
            }
            try {
                boolean chunked = length < 0;
                OutputStream sink = chunked ? new ChunkedOutputStream(out, options.chunkSize()) : out;
                byte[] buf = new byte[chunked
                        ? options.chunkSize()
                        : (int) Math.min(options.chunkSize(), length)];
                long remaining = length;
                lastPeek = System.nanoTime();
                while (chunked || remaining > 0) {
                    int want = chunked ? buf.length : (int) Math.min(buf.length, remaining);
                    int n = src.read(buf, 0, want);
                    if (n < 0) {
                        if (!chunked) {
                            throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                                    "request body source ended " + remaining + " bytes short of its declared length " + length);
                        }
                        break;
                    }
                    try {
                        sink.write(buf, 0, n);
                    } catch (IOException e) {
                        // The peer may have answered before the write failed.
                        return recover(e);
                    }
                    remaining -= n;
                    if (watchForEarlyResponse && heldSuccess == null) {
                        Head early = pollEarlyResponse();
                        if (early != null) {
                            if (early.status >= 300) {
                                return finish(early);
                            }
                            heldSuccess = early;
                        }
                    }
                }
                if (!chunked && src.read() >= 0) {
                    throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                            "request body source is longer than its declared length of " + length);
                }
                try {
                    if (chunked) {
                        sink.close();
                    }
                    out.flush();
                } catch (IOException e) {
                    return recover(e);
                }
                requestSent = true;
            } finally {
                Streams.closeQuietly(src);
            }
            return finish(heldSuccess != null ? heldSuccess : readFinalHead());
        }

        /**
         * Looks at the input side for a response the peer has already sent, reading buffered
         * bytes first and otherwise peeking at most once every {@link #EARLY_RESPONSE_PEEK_MILLIS}.
         *
         * @return the response if the peer answered early; {@code null} to go on sending
         */
        private Head pollEarlyResponse() throws IOException {
            while (available() > 0 || peek()) {
                Head h = readHead();
                if (h.status >= 200) {
                    return h;
                }
                interim(h);
            }
            return null;
        }

        /**
         * Tries to read one byte with a one-millisecond timeout, if the poll interval has passed.
         *
         * @return {@code true} if a byte is buffered for the reading that follows
         */
        private boolean peek() throws IOException {
            long now = System.nanoTime();
            if (peekFailed || now - lastPeek < PEEK_INTERVAL_NANOS) {
                return false;
            }
            lastPeek = now;
            socket.setSoTimeout(1);
            try {
                in.mark(1);
                int first = in.read();
                if (first < 0) {
                    // End of stream: nothing more will arrive here.
                    peekFailed = true;
                    return false;
                }
                in.reset();
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            } catch (IOException e) {
                peekFailed = true;
                return false;
            } finally {
                socket.setSoTimeout(options.readTimeoutMillis());
            }
        }

        /**
         * @return bytes known to be buffered without touching the socket
         */
        private int available() {
            try {
                return in.available();
            } catch (IOException e) {
                return 0;
            }
        }

        /**
         * After a failed write, looks for a final response of status {@code >= 300} the peer
         * may have sent.
         *
         * @param causes the write failure
         * @return the final response
         * @throws IOException {@code causes}, with any further failure added as suppressed
         */
        private HttpResponse recover(IOException causes) throws IOException {
            if (watchdog.tripped()) {
                // The watchdog cut the connection after a stalled write.
                throw causes;
            }
            if (heldSuccess != null) {
                causes.addSuppressed(HttpSyntax.malformed("discarded an early "
                        + heldSuccess.status + " response because the request body was not completely sent"));
                throw causes;
            }
            Head h;
            try {
                int timeout = options.readTimeoutMillis();
                socket.setSoTimeout(timeout == 0 ? RECOVERY_WAIT_MILLIS : Math.min(timeout, RECOVERY_WAIT_MILLIS));
                h = readFinalHead();
                if (h.status >= 300) {
                    return finish(h);
                }
            } catch (ResponseTooLargeException e) {
                // Keep the oversized response's exception, adding the write's failure.
                e.addSuppressed(causes);
                throw e;
            } catch (IOException | RuntimeException e) {
                causes.addSuppressed(e);
                throw causes;
            }
            causes.addSuppressed(HttpSyntax.malformed("discarded a " + h.status
                    + " response because the request was not completely sent"));
            throw causes;
        }

        /**
         * Skips interim responses and returns the final one.
         *
         * @return the final response (status {@code >= 200})
         */
        private Head readFinalHead() throws IOException {
            Head h = readHead();
            while (h.status < 200) {
                interim(h);
                h = readHead();
            }
            return h;
        }

        /**
         * Counts an interim response.
         *
         * @param h the interim response
         */
        private void interim(Head h) throws IOException {
            if (h.status == 101) {
                // No upgrade was requested; nothing switches protocols here.
                throw HttpSyntax.malformed("101 Switching Protocols without an Upgrade request");
            }
            if (++interim > MAX_INTERIM_RESPONSES) {
                throw new LimitExceededException(LIMIT_INTERIM, MAX_INTERIM_RESPONSES);
            }
        }

        /**
         * Reads the status line and header block off the stream.
         *
         * @return the parsed head
         */
        private Head readHead() throws IOException {
            LineInput lines = new LineInput(in, options.maxHeaderBytes(), "maxHttpHeaderBytes");
            int len;
            do {
                len = lines.readLine();
                if (len < 0) {
                    throw new As2Exception(Failure.TRANSPORT, "connection closed before a response arrived");
                }
            } while (len == 0); // empty lines before the status line are skipped

            Head status = parseStatusLine(lines.text(len));
            HttpHeaders headers = HttpHeaders.readFields(lines);
            return new Head(status.status, status.reason, headers, status.minor);
        }

        private HttpResponse finish(Head h) throws IOException {
            byte[] data = hasBody(h) ? readBody(h) : new byte[0];
            return new HttpResponse(h.status, h.reason, h.headers, data);
        }

        /**
         * Whether a response carries a body (RFC 9112 section 6.3).
         *
         * @param h the response head
         * @return {@code true} if a body follows
         */
        private boolean hasBody(Head h) {
            if (h.status < 200 || h.status == 204 || h.status == 304) {
                return false;
            }
            if (method.equals("HEAD")) {
                return false;
            }
            // A CONNECT success ends the message; the tunnel follows.
            return !method.equals("CONNECT") || h.status >= 300;
        }

        /**
         * Reads the response body.
         *
         * @param h the response head
         * @return the decoded body
         */
        private byte[] readBody(Head h) throws IOException {
            int max = options.maxResponseBytes();
            List<String> codings = listElements(h.headers.getAll("Transfer-Encoding"));
            if (!codings.isEmpty()) {
                if (h.minor == 0) {
                    throw HttpSyntax.malformed("HTTP/1.0 response with Transfer-Encoding");
                }
                if (codings.size() != 1 || !HttpSyntax.equalsIgnoreCaseAscii(codings.get(0), "chunked")) {
                    throw HttpSyntax.malformed("unsupported transfer coding in the response");
                }
                InputStream chunks = new ChunkedInputStream(in, options.maxHeaderBytes());
                return readCapped(chunks, max, h);
            }
            List<String> lengths = h.headers.getAll("Content-Length");
            if (!lengths.isEmpty()) {
                long declared = contentLength(lengths);
                if (declared > max) {
                    throw tooLarge(h, max);
                }
                byte[] data = in.readNBytes((int) declared);
                if (data.length < declared) {
                    throw new EOFException("response body ended after " + data.length + " of " + declared + " bytes");
                }
                return data;
            }
            // No framing header: the body runs to the end of the connection (RFC 9112 section 6.3).
            return readCapped(in, max, h);
        }

        /**
         * Reads up to {@code max} bytes; the one extra byte exists only to detect the breach.
         *
         * @param body the body stream
         * @param max the byte limit
         * @param h the response head
         * @return the body exactly as large as the peer delivered it (never more than {@code max})
         */
        private byte[] readCapped(InputStream body, int max, Head h) throws IOException {
            byte[] data = body.readNBytes(max);
            if (data.length == max && body.read() >= 0) {
                throw tooLarge(h, max);
            }
            return data;
        }

        /**
         * @param h the response head
         * @param max the byte limit
         * @return a {@link ResponseTooLargeException} built from h, noting whether the request
         *     was completely sent
         */
        private ResponseTooLargeException tooLarge(Head h, int max) {
            return new ResponseTooLargeException(h.status, h.reason, h.headers, max, requestSent);
        }
    }

    private record Head(int status, String reason, HttpHeaders headers, int minor) {
    }

    /**
     * Parses a status line.
     *
     * @param line the full text of the line
     * @return a head with the status, reason and minor version (the header set is {@code null})
     * @throws As2Exception on anything but a well-formed HTTP/1.x status line
     */
    private static Head parseStatusLine(String line) throws As2Exception {
        // "HTTP/1.1 200 OK"; RFC 9112 section 4: three-digit status, SP, optional reason phrase.
        int n = line.length();
        if (n < 12 || !line.startsWith("HTTP/1.") || !isDigit(line.charAt(7)) || !HttpSyntax.isOws(line.charAt(8))) {
            throw HttpSyntax.malformed("response does not start with an HTTP/1.x status line");
        }
        int minor = line.charAt(7) - '0';
        int i = 8;
        while (i < n && HttpSyntax.isOws(line.charAt(i))) {
            i++;
        }
        if (i + 3 > n || line.charAt(i) < '1' || line.charAt(i) > '5'
                || !isDigit(line.charAt(i + 1)) || !isDigit(line.charAt(i + 2))) {
            throw HttpSyntax.malformed("status line without a valid three-digit status code");
        }
        int status = (line.charAt(i) - '0') * 100 + (line.charAt(i + 1) - '0') * 10 + (line.charAt(i + 2) - '0');
        i += 3;
        if (i < n && !HttpSyntax.isOws(line.charAt(i))) {
            throw HttpSyntax.malformed("status line without a valid three-digit status code");
        }
        String reason = HttpSyntax.trimOws(line.substring(i));
        if (reason.indexOf(0) >= 0) {
            throw HttpSyntax.malformed("NUL in the reason phrase");
        }
        return new Head(status, reason, null, minor);
    }

    /**
     * @param c character
     * @return {@code true} for {@code 0}-{@code 9}
     */
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Splits a set of header values into their comma-separated members (RFC 9110 section 5.6.1),
     * dropping empty ones.
     */
    private static List<String> listElements(List<String> values) {
        List<String> out = new ArrayList<>();
        for (String value : values) {
            for (String part : value.split(",", -1)) {
                String trimmed = HttpSyntax.trimOws(part);
                if (!trimmed.isEmpty()) {
                    out.add(trimmed);
                }
            }
        }
        return out;
    }

    /**
     * Parses {@code Content-Length}, tolerating exact duplicates (RFC 9110 section 8.6) and
     * refusing conflicting ones. A value larger than {@link Long#MAX_VALUE} saturates.
     *
     * @param values raw {@code Content-Length} field values
     * @return the body length
     */
    static long contentLength(List<String> values) throws As2Exception {
        long result = -1;
        for (String element : listElements(values)) {
            long n = 0;
            for (int i = 0; i < element.length(); i++) {
                char c = element.charAt(i);
                if (!isDigit(c)) {
                    throw HttpSyntax.malformed("Content-Length is not a decimal number");
                }
                int digit = c - '0';
                if (n > (Long.MAX_VALUE - digit) / 10) {
                    // Too large to represent: saturate.
                    n = Long.MAX_VALUE;
                } else {
                    n = n * 10 + digit;
                }
            }
            if (result >= 0 && n != result) {
                throw HttpSyntax.malformed("conflicting Content-Length values");
            }
            result = n;
        }
        if (result < 0) {
            throw HttpSyntax.malformed("empty Content-Length");
        }
        return result;
    }
}
