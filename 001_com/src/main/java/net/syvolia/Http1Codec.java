package net.syvolia;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.vellano.HttpMessage;
import net.vellano.qpack.Qpack;

/**
 * The HTTP/1.1 side of the proxy (RFC 9112): writes a forwarded request and
 * reads the upstream's response head and body.
 *
 * <p>A body stream stops exactly at the end of the message, so a keep-alive
 * connection goes back to the pool with nothing left unread.
 */
final class Http1Codec {

    /** Upper bound on a response head, against an upstream that never ends one. */
    private static final int MAX_HEAD_BYTES = 64 * 1024;

    private static final byte[] CRLF = {'\r', '\n'};

    /** How the body of an upstream response is delimited. */
    enum BodyFraming {
        /** Exactly {@link Response#contentLength()} bytes follow. */
        CONTENT_LENGTH,
        /** Chunked transfer coding. */
        CHUNKED,
        /** The body runs until the upstream closes the connection. */
        UNTIL_CLOSE,
        /** No body: a HEAD request, or a 204 or 304 response. */
        NONE
    }

    /**
     * An upstream response head.
     *
     * @param contentLength the declared length, or -1 when unknown; set for a HEAD response too
     * @param keepAlive whether the connection may carry another request after this response
     */
    record Response(HttpMessage message, BodyFraming framing, long contentLength, boolean keepAlive) {
    }

    private Http1Codec() {
    }

    /** Why {@code request} cannot be forwarded over HTTP/1.1, or {@code null} when it can. */
    static String requestProblem(HttpMessage request) {
        String method = request.method();
        if (method.equals("CONNECT")) {
            return "CONNECT is not supported by this proxy";
        }
        if (!isToken(method)) {
            return "invalid method \"" + method + "\"";
        }
        if (request.authority() == null && request.header("host") == null) {
            return "request has neither :authority nor host";
        }
        if (request.hasHeader("content-length") && request.contentLength() < 0) {
            return "invalid content-length \"" + request.header("content-length") + "\"";
        }
        for (Qpack.Field field : request.headers()) {
            if (!isToken(field.name())) {
                return "invalid field name \"" + field.name() + "\"";
            }
            if (field.name().equals("content-length") && !field.value().trim().equals(request.header("content-length").trim())) {
                return "conflicting content-length fields";
            }
        }
        return null;
    }

    /**
     * Writes the request head. {@code bodyLength} is -1 for a chunked body,
     * else the exact number of body bytes that follow.
     */
    static void writeRequest(OutputStream out, HttpMessage req, long bodyLength, boolean keepAlive)
            throws IOException {
        StringBuilder head = new StringBuilder(256);
        head.append(req.method()).append(' ').append(req.path()).append(" HTTP/1.1\r\n");
        head.append("Host: ").append(req.authority() != null ? req.authority() : req.header("host")).append("\r\n");
        StringBuilder cookie = null;
        for (Qpack.Field field : req.headers()) {
            switch (field.name()) {
                case "host", "content-length", "transfer-encoding", "connection", "keep-alive", "te" -> { }
                case "cookie" -> {
                    // HTTP/3 may split cookies into several fields; HTTP/1.1 wants one.
                    if (cookie == null) {
                        cookie = new StringBuilder(field.value());
                    } else {
                        cookie.append("; ").append(field.value());
                    }
                }
                default -> head.append(field.name()).append(": ").append(field.value()).append("\r\n");
            }
        }
        if (cookie != null) {
            head.append("cookie: ").append(cookie).append("\r\n");
        }
        if (bodyLength < 0) {
            head.append("Transfer-Encoding: chunked\r\n");
        } else if (bodyLength > 0 || req.hasHeader("content-length")) {
            head.append("Content-Length: ").append(bodyLength).append("\r\n");
        }
        head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Writes one chunk of a chunked body; an empty one writes nothing, as it would end the body. */
    static void writeChunk(OutputStream out, byte[] data, int off, int len) throws IOException {
        if (len == 0) {
            return;
        }
        out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(data, off, len);
        out.write(CRLF);
    }

    /** Ends a chunked body, with no trailers. */
    static void writeLastChunk(OutputStream out) throws IOException {
        out.write(new byte[] {'0', '\r', '\n', '\r', '\n'});
    }

    /**
     * Reads the final response head, skipping interim (1xx) responses. Every
     * fault is the upstream's and is a plain {@link IOException}.
     */
    static Response readResponse(InputStream in, String requestMethod) throws IOException {
        while (true) {
            int[] budget = {MAX_HEAD_BYTES};
            String statusLine = readLine(in, budget, true);
            if (!statusLine.startsWith("HTTP/1.") || statusLine.length() < 12 || statusLine.charAt(8) != ' '
                    || (statusLine.length() > 12 && statusLine.charAt(12) != ' ')) {
                throw new IOException("malformed status line from upstream: \"" + statusLine + "\"");
            }
            boolean http10 = statusLine.charAt(7) == '0';
            int status;
            try {
                status = Integer.parseInt(statusLine.substring(9, 12));
            } catch (NumberFormatException e) {
                throw new IOException("malformed status line from upstream: \"" + statusLine + "\"");
            }
            if (status < 100 || status > 599) {
                throw new IOException("upstream status " + status + " is outside 100..599");
            }

            HttpMessage message = HttpMessage.response(status);
            String line;
            while (!(line = readLine(in, budget)).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon <= 0 || line.charAt(0) == ' ' || line.charAt(0) == '\t'
                        || !isToken(line.substring(0, colon))) {
                    throw new IOException("malformed header line from upstream: \"" + line + "\"");
                }
                message.addHeader(line.substring(0, colon), line.substring(colon + 1).trim());
            }

            if (status == 101) {
                throw new IOException("upstream switched protocols, which the proxy cannot relay");
            }
            if (status < 200) {
                continue; // interim response: the final one follows
            }
            return frame(message, status, http10, requestMethod);
        }
    }

    private static Response frame(HttpMessage message, int status, boolean http10, String requestMethod)
            throws IOException {
        String connection = message.header("connection");
        boolean keepAlive = http10 ? hasToken(connection, "keep-alive") : !hasToken(connection, "close");

        long contentLength = -1;
        String declared = message.header("content-length");
        if (declared != null) {
            for (Qpack.Field field : message.headers()) {
                if (field.name().equals("content-length") && !field.value().equals(declared)) {
                    throw new IOException("upstream sent conflicting content-length fields");
                }
            }
            contentLength = message.contentLength();
            if (contentLength < 0 || !declared.chars().allMatch(Character::isDigit)) {
                throw new IOException("upstream sent an invalid content-length \"" + declared + "\"");
            }
        }

        if ("HEAD".equalsIgnoreCase(requestMethod) || status == 204 || status == 304) {
            return new Response(message, BodyFraming.NONE, contentLength, keepAlive);
        }
        String te = message.header("transfer-encoding");
        if (te != null) {
            String[] codings = te.split(",");
            if (codings[codings.length - 1].trim().equalsIgnoreCase("chunked")) {
                return new Response(message, BodyFraming.CHUNKED, -1, keepAlive);
            }
            return new Response(message, BodyFraming.UNTIL_CLOSE, -1, false);
        }
        if (contentLength >= 0) {
            return new Response(message, BodyFraming.CONTENT_LENGTH, contentLength, keepAlive);
        }
        return new Response(message, BodyFraming.UNTIL_CLOSE, -1, false);
    }

    /** The decoded body of {@code response}, ending exactly where the message ends. */
    static InputStream bodyStream(InputStream in, Response response) {
        return switch (response.framing()) {
            case NONE -> InputStream.nullInputStream();
            case UNTIL_CLOSE -> in;
            case CONTENT_LENGTH -> new FixedLengthBody(in, response.contentLength());
            case CHUNKED -> new ChunkedBody(in);
        };
    }

    /** A body read from the upstream connection, never past its end. */
    private abstract static class Body extends InputStream {
        final InputStream in;

        Body(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }
    }

    /** A body of a declared length; an early end is an upstream fault. */
    private static final class FixedLengthBody extends Body {
        private long remaining;

        FixedLengthBody(InputStream in, long length) {
            super(in);
            this.remaining = length;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining == 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, remaining));
            if (n < 0) {
                throw new EOFException("upstream closed with " + remaining + " body byte(s) still due");
            }
            remaining -= n;
            return n;
        }
    }

    /** A chunked body, de-chunked; the trailers are read and dropped. */
    private static final class ChunkedBody extends Body {
        /** Bytes left in the current chunk; 0 between chunks, -1 after the last. */
        private long remaining;

        ChunkedBody(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining == 0) {
                nextChunk();
            }
            if (remaining < 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, remaining));
            if (n < 0) {
                throw new EOFException("upstream closed inside a chunk");
            }
            remaining -= n;
            if (remaining == 0) {
                expectLine("", "chunk data not followed by CRLF");
            }
            return n;
        }

        private void nextChunk() throws IOException {
            int[] budget = {MAX_HEAD_BYTES};
            String line = readLine(in, budget);
            int ext = line.indexOf(';');
            String size = (ext < 0 ? line : line.substring(0, ext)).trim();
            try {
                if (size.isEmpty() || size.length() > 15) {
                    throw new NumberFormatException();
                }
                remaining = Long.parseLong(size, 16);
            } catch (NumberFormatException e) {
                throw new IOException("malformed chunk size from upstream: \"" + line + "\"");
            }
            if (remaining < 0) {
                throw new IOException("malformed chunk size from upstream: \"" + line + "\"");
            }
            if (remaining == 0) {
                while (!readLine(in, budget).isEmpty()) {
                    // trailer fields are not forwarded
                }
                remaining = -1;
            }
        }

        private void expectLine(String expected, String problem) throws IOException {
            int[] budget = {MAX_HEAD_BYTES};
            if (!expected.equals(readLine(in, budget))) {
                throw new IOException(problem);
            }
        }
    }

    /**
     * Reads one line ending in LF (a CR before it is dropped), charging its
     * bytes to {@code budget[0]}. An end of stream is an {@link EOFException}.
     */
    private static String readLine(InputStream in, int[] budget) throws IOException {
        return readLine(in, budget, false);
    }

    private static String readLine(InputStream in, int[] budget, boolean statusLine) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(64);
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException(statusLine && line.size() == 0
                        ? "upstream closed the connection before a response"
                        : "upstream closed in the middle of a line");
            }
            if (--budget[0] < 0) {
                throw new IOException("upstream response head exceeds " + MAX_HEAD_BYTES + " bytes");
            }
            line.write(b);
        }
        int n = line.size();
        byte[] bytes = line.toByteArray();
        if (n > 0 && bytes[n - 1] == '\r') {
            n--;
        }
        return new String(bytes, 0, n, StandardCharsets.ISO_8859_1);
    }

    private static boolean hasToken(String headerValue, String token) {
        if (headerValue == null) {
            return false;
        }
        for (String part : headerValue.split(",")) {
            if (part.trim().toLowerCase(Locale.ROOT).equals(token)) {
                return true;
            }
        }
        return false;
    }

    /** RFC 9110 token: visible ASCII without delimiters. */
    private static boolean isToken(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= 0x20 || c >= 0x7f || "\"(),/:;<=>?@[\\]{}".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
