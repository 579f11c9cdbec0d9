package com.branevik.security.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** oauth_renew_tokens against a token endpoint on 127.0.0.1 that rotates the refresh token on every use. */
class SecurityTokenServiceTest {

    @Test
    void rotatedRefreshTokenIsKeptThroughTaskBridgeAndSentNext() throws Exception {
        Vector<String> bodies = new Vector<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = ("{\"access_token\":\"a" + bodies.size() + "\",\"expires_in\":3600,\"refresh_token\":\"r" + (bodies.size() + 1) + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(answer);
            }
        });
        server.start();
        try {
            Properties config = new Properties();
            config.put("client_id", "app");
            config.put("client_secret", "s");
            config.put("refresh_token", "r1");
            config.put("oauth_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/token");
            assertEquals("a1", SecurityTokenService.oauth_renew_tokens(config).getProperty("access_token"));
            assertEquals("a2", SecurityTokenService.oauth_renew_tokens(config).getProperty("access_token"));
            assertEquals("client_id=app&client_secret=s&refresh_token=r1&grant_type=refresh_token", bodies.get(0));
            assertEquals("client_id=app&client_secret=s&refresh_token=r2&grant_type=refresh_token", bodies.get(1));
        } finally {
            server.stop(0);
        }
    }
}
