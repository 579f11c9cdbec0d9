package com.branevik.job.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.client.Common;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The Microsoft mails task's connection test gets a client credential token
 * and lists a folder's messages from a local stand-in of the token endpoint
 * and of Graph, which the branevik.ms_login_url setting and graph_url point at.
 */
class MicrosoftGraphMailsTest {
    @Test
    void connectionTestListsTheFolderMessages() throws Exception {
        List<String> asked = new ArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String token = "h." + Base64.getEncoder().encodeToString("{\"roles\":[\"Mail.Read\"],\"x\":12}".getBytes()) + ".s";
        http.createContext("/", ex -> {
            String q = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
            asked.add(ex.getRequestMethod() + " " + q + " " + ex.getRequestHeaders().getFirst("Authorization"));
            String body = "{}";
            if (q.equals("/t1/oauth2/v2.0/token"))
                body = "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"" + token + "\"}";
            else if (q.startsWith("/graph/users/bob@example.org/mailFolders?"))
                body = "{\"value\":[{\"id\":\"F0\",\"displayName\":\"Archive\"},{\"id\":\"F1\",\"displayName\":\"Inbox\"}]}";
            else if (q.startsWith("/graph/users/bob@example.org/mailFolders/F1/messages?"))
                body = "{\"value\":[{\"id\":\"M1\",\"parentFolderId\":\"F1\",\"subject\":\"invoice\",\"isRead\":false,"
                        + "\"from\":{\"emailAddress\":{\"name\":\"Alice\",\"address\":\"alice@example.org\"}}},"
                        + "{\"id\":\"M2\",\"parentFolderId\":\"F9\",\"subject\":\"in a subfolder\"}]}";
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        System.setProperty("branevik.ms_login_url", base);
        MicrosoftGraphMails.graph_url = base + "graph/";
        try {
            Properties request = new Properties();
            request.setProperty("type", "MicrosoftMails");
            request.setProperty("ms_mails_client_id", "app1");
            request.setProperty("ms_mails_client_secret", Common.encryptDecrypt("s3cret", true));
            request.setProperty("ms_mails_tenant", "t1");
            request.setProperty("ms_mails_user", "bob@example.org");
            request.setProperty("ms_mails_folder_name", "Inbox");
            request.setProperty("ms_mails_filter", "[SQ]subject: invoice from: alice@example.org");
            String result = Common.url_decode(TestTaskConnection.test(request));
            assertTrue(result.contains("Authentication : Success!"), result);
            assertTrue(result.contains("[mail_from = alice@example.org]"), result);
            assertTrue(result.contains("[mail_subject = invoice]"), result);
            assertTrue(!result.contains("in a subfolder"), result);
            assertEquals("POST /t1/oauth2/v2.0/token null", asked.get(0));
            assertTrue(asked.toString().contains("%24filter=%28subject%20eq%20%27invoice%27%29%20and%20%28from/"), asked.toString());
            assertEquals("Bearer " + token, asked.get(2).substring(asked.get(2).lastIndexOf(" Bearer ") + 1));
        } finally {
            http.stop(0);
            System.clearProperty("branevik.ms_login_url");
        }
    }
}
