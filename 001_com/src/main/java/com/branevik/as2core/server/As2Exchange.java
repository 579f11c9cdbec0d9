package com.branevik.as2core.server;

import com.branevik.as2core.http.HttpHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;

/** One HTTP exchange as the <code>/as2</code> endpoint sees it: the received headers, the body still
 *  on the wire, the response side, and — only when the connection is TLS — the client's presented
 *  certificate chain.
 *
 *  <p>This is the seam between a transport and the transport-neutral endpoint: an adapter hands
 *  the endpoint the method, target, headers, body and a way to respond. */
public interface As2Exchange {

    String method();

    /** Request path plus query, exactly as on the wire — e.g. <code>/as2/station1</code>. */
    String target();

    HttpHeaders headers();

    /** The request body, undecoded of any AS2 layer. */
    InputStream body();

    /** The declared body length. */
    long contentLength();

    String remoteAddress();

    /** Whether the client asked for an interim HTTP 100 before sending the body. */
    boolean expectsContinue();

    /** Send the interim HTTP 100 response. */
    void sendContinue() throws IOException;

    /** Serialise the response and end the exchange. */
    void respond(int status, HttpHeaders headers, byte[] body) throws IOException;

    /** Tear the connection down for a malformed exchange. */
    void abort();

    /** The client's certificate chain when the connection itself terminates TLS, else null. The
     *  default answers null. */
    default Certificate[] peerCertificates() { return null; }

    /** True when the connection itself terminates TLS. The default answers false. */
    default boolean secure() { return false; }
}
