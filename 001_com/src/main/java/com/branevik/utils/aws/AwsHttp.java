package com.branevik.utils.aws;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The HTTP exchange under the AWS clients: a request (method, URI, optional body, headers), a
 * response (status, headers, body stream) and a pluggable transport, by default the JDK HttpClient.
 */
public final class AwsHttp {

    /** Headers the JDK HttpClient sets itself and refuses from the caller. */
    private static final Set<String> RESTRICTED = Set.of("host", "content-length", "connection", "expect", "upgrade");

    private AwsHttp() {
    }

    /** Sends one request and hands back the response, whatever its status. */
    public interface Transport {
        Response send(Request request) throws IOException;
    }

    public static final class Request {
        public final String method;
        public final URI uri;
        /** The body, or null for none. */
        public final byte[] body;
        public final int off;
        public final int len;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Request(String method, URI uri, byte[] body, int off, int len) {
            this.method = method;
            this.uri = uri;
            this.body = body;
            this.off = off;
            this.len = len;
        }
    }

    public static final class Response {
        public final int status;
        public final InputStream body;
        private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        public Response(int status, Map<String, List<String>> headers, InputStream body) {
            this.status = status;
            this.body = body;
            if (headers != null)
                this.headers.putAll(headers);
        }

        /** The first value of a header, matched without regard to case, or null. */
        public String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        /** Reads and closes the body; more than max bytes is an error. */
        public byte[] readBody(int max) throws IOException {
            try (InputStream in = body) {
                byte[] b = in.readNBytes(max);
                if (in.read() >= 0)
                    throw new IOException("response body longer than " + max + " bytes");
                return b;
            }
        }
    }

    /** A transport over the JDK HttpClient with the given connect and whole-request timeouts. */
    public static Transport jdk(Duration connectTimeout, Duration requestTimeout) {
        HttpClient client = HttpClient.newBuilder().connectTimeout(connectTimeout).build();
        return request -> {
            HttpRequest.Builder b = HttpRequest.newBuilder(request.uri).timeout(requestTimeout)
                    .method(request.method, request.body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofByteArray(request.body, request.off, request.len));
            for (Map.Entry<String, String> h : request.headers.entrySet()) {
                if (!RESTRICTED.contains(h.getKey().toLowerCase(java.util.Locale.ROOT)))
                    b.header(h.getKey(), h.getValue());
            }
            try {
                HttpResponse<InputStream> r = client.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
                return new Response(r.statusCode(), r.headers().map(), r.body());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
        };
    }
}
