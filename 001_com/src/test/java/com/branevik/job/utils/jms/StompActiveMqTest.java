package com.branevik.job.utils.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.jms.client.StompClient;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A STOMP producer and consumer of the JMS task pass a message through
 * Debian's activemq, started with its own configuration: STOMP and STOMP over
 * TLS on loopback ports (Debian's build has no AMQP or WebSocket transport).
 */
class StompActiveMqTest {
    @TempDir
    static Path dir;
    static Process broker;
    static int stomp, stompTls;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startBroker() throws Exception {
        stomp = freePort();
        stompTls = freePort();
        String d = dir.toString();
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", d + "/broker.p12", "-storetype", "PKCS12",
                "-storepass", "secret", "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        Files.writeString(dir.resolve("activemq.xml"), "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-2.0.xsd"
                + " http://activemq.apache.org/schema/core http://activemq.apache.org/schema/core/activemq-core.xsd\">\n"
                + "<broker xmlns=\"http://activemq.apache.org/schema/core\" useJmx=\"false\" brokerName=\"test\" persistent=\"false\">\n"
                + "<sslContext><sslContext keyStore=\"file:" + d + "/broker.p12\" keyStorePassword=\"secret\" keyStoreType=\"pkcs12\"/></sslContext>\n"
                + "<transportConnectors>\n<transportConnector name=\"stomp\" uri=\"stomp://127.0.0.1:" + stomp + "\"/>\n"
                + "<transportConnector name=\"stomp+ssl\" uri=\"stomp+ssl://127.0.0.1:" + stompTls + "\"/>\n"
                + "</transportConnectors>\n</broker>\n</beans>\n");
        broker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dactivemq.home=/usr/share/activemq",
                "-Dactivemq.base=" + d, "-Dactivemq.conf=" + d, "-Dactivemq.data=" + d + "/data", "-jar",
                "/usr/share/activemq/bin/activemq.jar", "start", "xbean:file:" + d + "/activemq.xml")
                .redirectErrorStream(true).redirectOutput(dir.resolve("activemq.out").toFile()).start();
        long until = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", stompTls)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > until || !broker.isAlive())
                    throw new IllegalStateException("activemq did not start: " + Files.readString(dir.resolve("activemq.out")));
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopBroker() throws Exception {
        if (broker != null) {
            broker.destroy();
            broker.waitFor();
        }
    }

    static CrushFTPJMSClient client(String url, TaskTools tools) throws Exception {
        Properties context = new Properties();
        context.setProperty("url", url);
        context.setProperty("username", "");
        context.setProperty("acceptAnyCert", "true");
        Properties config = new Properties();
        config.setProperty("jms_destination", "/queue/files");
        CrushFTPJMSClient c = CrushFTPJMSClient.createClient(context, config, tools);
        assertTrue(c instanceof StompClient);
        c.connect();
        return c;
    }

    @Test
    void producerToConsumerOverStompAndStompTls() throws Exception {
        TaskTools tools = new TaskTools();
        for (String url : new String[] { "stomp://127.0.0.1:" + stomp, "stomp+ssl://127.0.0.1:" + stompTls }) {
            CrushFTPJMSClient producer = client(url, tools);
            producer.getProducer().send("report " + url);
            producer.disconnect();

            CrushFTPJMSClient consumer = client(url, tools);
            CrushFTPJMSConsumer in = consumer.getConsumer();
            Properties info = in.loadMessage();
            assertEquals("/queue/files", info.getProperty("message_destination"), tools.log.toString());
            assertEquals("text/plain", info.getProperty("message_content_type"));
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            in.consumeMessage(got);
            assertEquals("report " + url, got.toString("UTF-8"));
            consumer.disconnect();
        }
    }
}
