package net.syvolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.vellano.HttpMessage;

import org.junit.jupiter.api.Test;

/** The HTTP/1.1 side of the proxy: each body ends exactly where its message ends. */
class Http1CodecTest {

    private static InputStream wire(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String rest(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void chunkedAfterInterimResponse() throws IOException {
        InputStream in = wire("HTTP/1.1 100 Continue\r\n\r\n"
                + "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nX-A: b\r\n\r\n"
                + "5;ext=1\r\nhello\r\n6\r\n world\r\n0\r\nTrailer-Field: t\r\n\r\nNEXT");
        Http1Codec.Response r = Http1Codec.readResponse(in, "GET");
        assertEquals(200, r.message().status());
        assertEquals("b", r.message().header("x-a"));
        assertEquals(Http1Codec.BodyFraming.CHUNKED, r.framing());
        assertTrue(r.keepAlive());
        assertEquals("hello world", rest(Http1Codec.bodyStream(in, r)));
        assertEquals("NEXT", rest(in));
    }

    @Test
    void contentLengthStopsAtItsEndAndAnEarlyCloseIsAnUpstreamFault() throws IOException {
        InputStream in = wire("HTTP/1.1 200 OK\r\nContent-Length: 3\r\nConnection: close\r\n\r\nabcNEXT");
        Http1Codec.Response r = Http1Codec.readResponse(in, "GET");
        assertEquals(Http1Codec.BodyFraming.CONTENT_LENGTH, r.framing());
        assertEquals(3, r.contentLength());
        assertFalse(r.keepAlive());
        assertEquals("abc", rest(Http1Codec.bodyStream(in, r)));
        assertEquals("NEXT", rest(in));

        InputStream cut = wire("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nabc");
        Http1Codec.Response cutResponse = Http1Codec.readResponse(cut, "GET");
        IOException e = assertThrows(IOException.class, () -> rest(Http1Codec.bodyStream(cut, cutResponse)));
        assertFalse(e instanceof Http3Proxy.BodyFramingException);
    }

    @Test
    void untilCloseHeadAndMalformedResponses() throws IOException {
        InputStream in = wire("HTTP/1.0 200 OK\r\nServer: x\r\n\r\nall of it");
        Http1Codec.Response r = Http1Codec.readResponse(in, "GET");
        assertEquals(Http1Codec.BodyFraming.UNTIL_CLOSE, r.framing());
        assertFalse(r.keepAlive());
        assertEquals("all of it", rest(Http1Codec.bodyStream(in, r)));

        InputStream head = wire("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nNEXT");
        Http1Codec.Response h = Http1Codec.readResponse(head, "HEAD");
        assertEquals(Http1Codec.BodyFraming.NONE, h.framing());
        assertEquals(10, h.contentLength());
        assertEquals("", rest(Http1Codec.bodyStream(head, h)));

        assertThrows(IOException.class, () -> Http1Codec.readResponse(wire("SSH-2.0-x\r\n\r\n"), "GET"));
        assertThrows(IOException.class, () -> Http1Codec.readResponse(wire(""), "GET"));
        assertThrows(IOException.class, () -> Http1Codec.readResponse(
                wire("HTTP/1.1 200 OK\r\nContent-Length: 1\r\nContent-Length: 2\r\n\r\n"), "GET"));
    }

    @Test
    void requestFramingReplacesTheClientsOwn() throws IOException {
        HttpMessage req = HttpMessage.request("POST", "https", "example.test", "/up")
                .addHeader("content-length", "99").addHeader("cookie", "a=1").addHeader("cookie", "b=2");
        assertNull(Http1Codec.requestProblem(req));
        assertNotNull(Http1Codec.requestProblem(HttpMessage.request("CONNECT", null, "example.test:443", null)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Http1Codec.writeRequest(out, req, -1, false);
        Http1Codec.writeChunk(out, "hello".getBytes(StandardCharsets.ISO_8859_1), 1, 3);
        Http1Codec.writeChunk(out, new byte[0], 0, 0);
        Http1Codec.writeLastChunk(out);
        assertEquals("POST /up HTTP/1.1\r\nHost: example.test\r\ncookie: a=1; b=2\r\n"
                + "Transfer-Encoding: chunked\r\nConnection: close\r\n\r\n3\r\nell\r\n0\r\n\r\n",
                out.toString(StandardCharsets.ISO_8859_1));
    }
}
