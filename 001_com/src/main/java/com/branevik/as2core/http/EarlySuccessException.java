package com.branevik.as2core.http;

import java.io.IOException;

/**
 * The server answered with a final success before the request body was completely sent. The
 * request did not go through whole, but the response it gave is carried for the caller to judge.
 */
public class EarlySuccessException extends IOException {
    private static final long serialVersionUID = 1L;

    private final transient HttpResponse response;

    public EarlySuccessException(HttpResponse response) {
        super("the server answered " + response.status() + " before the request body was completely sent");
        this.response = response;
    }

    public HttpResponse response() {
        return response;
    }
}
