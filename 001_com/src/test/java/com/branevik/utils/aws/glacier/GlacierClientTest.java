package com.branevik.utils.aws.glacier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.utils.aws.SigV4;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Glacier uploads (one shot and multipart) to a fake on 127.0.0.1 that checks the tree hash; SigV4 against the AWS example. */
class GlacierClientTest {

    /** The fake: archives by id, multipart uploads assembled in memory. */
    private final Map<String, byte[]> archives = new HashMap<>();
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();

    @Test
    void uploadsWithCheckedTreeHash() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/-/vaults/", this::handle);
        server.start();
        try {
            GlacierClient c = new GlacierClient(URI.create("http://127.0.0.1:" + server.getAddress().getPort()),
                    "eu-west-1", "AKID", "secret", null).setMaxRetries(0);
            byte[] data = new byte[(5 << 20) / 2];
            new Random(3).nextBytes(data);

            GlacierClient.Archive a = c.uploadArchive("backups", "nightly", data, 0, data.length);
            assertArrayEquals(data, archives.get(a.archiveId));
            assertEquals(treeHash(data), a.treeHash);

            GlacierUploadStream s = c.openUploadStream("backups", "streamed", 1 << 20);
            s.write(data);
            s.close();
            assertArrayEquals(data, archives.get(s.getArchive().archiveId));

            GlacierException e = assertThrows(GlacierException.class, () -> c.describeVault("missing"));
            assertEquals("ResourceNotFoundException", e.getCode());
            assertEquals(404, e.getStatus());
        } finally {
            server.stop(0);
        }
    }

    private void handle(HttpExchange x) throws java.io.IOException {
        try {
            serve(x);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new java.io.IOException(e);
        }
    }

    private void serve(HttpExchange x) throws java.io.IOException, java.security.NoSuchAlgorithmException {
        byte[] body = x.getRequestBody().readAllBytes();
        String path = x.getRequestURI().getPath();
        String method = x.getRequestMethod();
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String sent = x.getRequestHeaders().getFirst("x-amz-sha256-tree-hash");
        if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 Credential=AKID/")
                || !SigV4.hex(SigV4.sha256(body, 0, body.length)).equals(x.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
            reply(x, 403, "InvalidSignatureException");
        } else if (path.equals("/-/vaults/backups/archives") && method.equals("POST")) {
            store(x, body, sent);
        } else if (path.equals("/-/vaults/backups/multipart-uploads") && method.equals("POST")) {
            upload.reset();
            x.getResponseHeaders().add("x-amz-multipart-upload-id", "u1");
            reply(x, 201, null);
        } else if (path.equals("/-/vaults/backups/multipart-uploads/u1") && method.equals("PUT")) {
            String range = x.getRequestHeaders().getFirst("Content-Range");
            if (!range.startsWith("bytes " + upload.size() + "-") || !treeHash(body).equals(sent)) {
                reply(x, 400, "InvalidParameterValueException");
                return;
            }
            upload.writeBytes(body);
            x.getResponseHeaders().add("x-amz-sha256-tree-hash", sent);
            reply(x, 204, null);
        } else if (path.equals("/-/vaults/backups/multipart-uploads/u1") && method.equals("POST")) {
            store(x, upload.toByteArray(), sent);
        } else {
            reply(x, 404, "ResourceNotFoundException");
        }
    }

    private void store(HttpExchange x, byte[] data, String sent) throws java.io.IOException, java.security.NoSuchAlgorithmException {
        if (!treeHash(data).equals(sent)) {
            reply(x, 400, "InvalidParameterValueException");
            return;
        }
        String id = "a" + archives.size();
        archives.put(id, data);
        x.getResponseHeaders().add("x-amz-archive-id", id);
        x.getResponseHeaders().add("x-amz-sha256-tree-hash", sent);
        reply(x, 201, null);
    }

    private static void reply(HttpExchange x, int status, String code) throws java.io.IOException {
        byte[] b = code == null ? new byte[0] : ("{\"code\":\"" + code + "\",\"message\":\"fake\"}").getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    /** Glacier's tree hash, worked out here on its own: SHA-256 of each MiB, then of pairs up to one. */
    private static String treeHash(byte[] data) throws java.security.NoSuchAlgorithmException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        List<byte[]> level = new ArrayList<>();
        for (int off = 0; off < data.length; off += 1 << 20) {
            level.add(d.digest(Arrays.copyOfRange(data, off, Math.min(data.length, off + (1 << 20)))));
        }
        while (level.size() > 1) {
            List<byte[]> up = new ArrayList<>();
            for (int i = 0; i < level.size(); i += 2) {
                if (i + 1 == level.size()) {
                    up.add(level.get(i));
                } else {
                    d.update(level.get(i));
                    up.add(d.digest(level.get(i + 1)));
                }
            }
            level = up;
        }
        return SigV4.hex(level.get(0));
    }

    @Test
    void sigV4MatchesTheAwsExample() {
        Map<String, String> h = new HashMap<>();
        new SigV4("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", null, "us-east-1", "service").sign("GET",
                URI.create("https://example.amazonaws.com/"), h,
                "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", Instant.parse("2015-08-30T12:36:00Z"));
        assertEquals("20150830T123600Z", h.get("X-Amz-Date"));
        assertTrue(h.get("Authorization").endsWith("/20150830/us-east-1/service/aws4_request, SignedHeaders=host;x-amz-date, "
                + "Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31"), h.get("Authorization"));
    }
}
