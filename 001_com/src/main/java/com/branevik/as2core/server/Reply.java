package com.branevik.as2core.server;

import com.branevik.as2core.http.HttpHeaders;

import java.io.IOException;

/**
 * The single reply authority for one request: every response path goes through here so a request is
 * answered at most once, and a failed write aborts the stream.
 */
final class Reply {

    private static final byte[] EMPTY = new byte[0];

    private final As2Exchange exchange;
    private boolean responded;
    private boolean aborted;
    private boolean continued;
    /** 0 until a response is attempted. */
    private int status;

    Reply(As2Exchange exchange) {
        this.exchange = exchange;
    }

    /**
     * Send the response unless the request was already answered.
     *
     * @return true when this call was the one that answered; false when the request was already
     *         answered or the write failed
     */
    boolean respond(int code, HttpHeaders headers, byte[] body) {
        if (responded || aborted) {
            return false; // exactly one response wins
        }
        responded = true;
        status = code;
        try {
            exchange.respond(code, headers == null ? new HttpHeaders() : headers,
                    body == null ? EMPTY : body);
            return true;
        } catch (IOException | RuntimeException e) {
            // A partial write may have escaped; the only safe remainder is to tear the stream down.
            abort();
            return false;
        }
    }

    boolean respond(int code) {
        return respond(code, new HttpHeaders(), EMPTY);
    }

    boolean respond(int code, String name, String value) {
        return respond(code, new HttpHeaders().add(name, value), EMPTY);
    }

    void sendContinue() throws IOException {
        if (continued || responded || aborted) {
            return; // 100-continue is interim and one-shot
        }
        continued = true;
        exchange.sendContinue();
    }

    void abort() {
        if (aborted) {
            return;
        }
        aborted = true;
        try {
            exchange.abort();
        } catch (RuntimeException abortFailed) {
            // Already on the way out; nothing further can be done with the connection.
        }
    }

    /** Whether the request has been answered by any means (response sent or stream abandoned). */
    boolean answered() {
        return responded || aborted;
    }

    boolean responded() {
        return responded;
    }

    boolean aborted() {
        return aborted;
    }

    int status() {
        return status;
    }
}
