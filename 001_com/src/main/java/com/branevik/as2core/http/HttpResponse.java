package com.branevik.as2core.http;

/**
 * An HTTP response: status code, reason phrase, headers and buffered body. A
 * {@code null} reason, headers or body is replaced by an empty one.
 */
public record HttpResponse(
        int status,
        String reason,
        HttpHeaders headers,
        byte[] body) {

    public HttpResponse {
        reason = reason == null ? "" : reason;
        headers = headers == null ? new HttpHeaders() : headers;
        body = body == null ? new byte[0] : body;
    }

    public boolean isInformational() {
        return status >= 100 && status < 200;
    }

    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }

    /**
     * Returns the first header value for {@code name}, or {@code null}.
     */
    public String header(String name) {
        return headers.get(name);
    }

    @Override
    public String toString() {
        return "HttpResponse[" + status + ' ' + reason + ", " + headers
                + ", " + body.length + " body bytes]";
    }
}
