package com.branevik.job.utils.jms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.client.Common;
import com.branevik.job.utils.TaskTools;
import com.branevik.job.utils.TestTaskConnection;
import com.branevik.job.utils.jms.client.AmqpClient;
import com.branevik.job.utils.jms.client.MqClient;
import com.branevik.job.utils.jms.client.StompClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Producers and consumers of the JMS task pass a message through Debian's
 * activemq, started with its own configuration: STOMP, STOMP over TLS, STOMP over
 * WebSocket (plain and TLS) and AMQP on loopback ports. Debian's build lacks the
 * AMQP and WebSocket transports, so the test puts Maven Central's activemq-amqp
 * and activemq-http of the same version, proton-j and Jetty's WebSocket server in
 * the broker's lib folder. The IBM MQ task runs on the stand-in in stubs/, which
 * hands its connections on to the broker's AMQP port.
 */
class JmsActiveMqTest {
    @TempDir
    static Path dir;
    static Process broker;
    static int stomp, stompTls, amqp, ws, wss;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startBroker() throws Exception {
        stomp = freePort();
        stompTls = freePort();
        amqp = freePort();
        ws = freePort();
        wss = freePort();
        String d = dir.toString();
        Files.createDirectories(dir.resolve("lib"));
        for (String jar : System.getProperty("java.class.path").split(java.io.File.pathSeparator))
            if (jar.matches(".*/(activemq-amqp|activemq-http|proton-j|jetty-[a-z-]+|websocket-[a-z]+|javax\\.servlet-api)-[^/]*\\.jar"))
                Files.copy(Path.of(jar), dir.resolve("lib").resolve(Path.of(jar).getFileName()));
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
                + "<transportConnector name=\"ws\" uri=\"ws://127.0.0.1:" + ws + "\"/>\n"
                + "<transportConnector name=\"wss\" uri=\"wss://127.0.0.1:" + wss + "\"/>\n"
                + "<transportConnector name=\"amqp\" uri=\"amqp://127.0.0.1:" + amqp + "\"/>\n"
                + "</transportConnectors>\n</broker>\n</beans>\n");
        broker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dactivemq.home=/usr/share/activemq",
                "-Dactivemq.base=" + d, "-Dactivemq.conf=" + d, "-Dactivemq.data=" + d + "/data", "-jar",
                "/usr/share/activemq/bin/activemq.jar", "start", "xbean:file:" + d + "/activemq.xml")
                .redirectErrorStream(true).redirectOutput(dir.resolve("activemq.out").toFile()).start();
        long until = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", wss)) {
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
        Properties config = new Properties();
        if (url.startsWith("amqp")) {
            context.setProperty("java.naming.factory.initial", CrushFTPJMSClient.QPID_CONTEXT_FACTORY);
            context.setProperty("connectionfactory.qpidConnectionfactory", url);
            context.setProperty("queue.files", "files");
            config.setProperty("jms_destination", "files");
        } else {
            context.setProperty("url", url);
            context.setProperty("username", "");
            context.setProperty("acceptAnyCert", "true");
            config.setProperty("jms_destination", "/queue/files");
        }
        CrushFTPJMSClient c = CrushFTPJMSClient.createClient(context, config, tools);
        assertTrue((url.startsWith("amqp") ? AmqpClient.class : StompClient.class).isInstance(c));
        c.connect();
        return c;
    }

    @Test
    void producerToConsumerOverStompStompTlsWebSocketAndAmqp() throws Exception {
        TaskTools tools = new TaskTools();
        byte[] binary = new byte[70000];
        for (int i = 0; i < binary.length; i++)
            binary[i] = (byte) (i * 7);
        byte[] text = "Grüße aus der Datei\n".repeat(1000).getBytes("UTF-8");
        for (String url : new String[] { "stomp://127.0.0.1:" + stomp, "stomp+ssl://127.0.0.1:" + stompTls, "stomp+ws://127.0.0.1:" + ws, "stomp+wss://127.0.0.1:" + wss, "amqp://127.0.0.1:" + amqp }) {
            // a binary file over STOMP on TCP; WebSocket text frames carry a UTF-8 text file
            byte[] file = url.startsWith("stomp+ws") ? text : binary;
            Path path = Files.write(dir.resolve("file.bin"), file);
            CrushFTPJMSClient producer = client(url, tools);
            producer.getProducer().send("Grüße " + url);
            if (url.startsWith("stomp"))
                producer.getProducer().sendBytes(Files.newInputStream(path), new Properties());
            producer.disconnect();

            CrushFTPJMSClient consumer = client(url, tools);
            CrushFTPJMSConsumer in = consumer.getConsumer();
            Properties info = in.loadMessage();
            assertTrue(info != null && info.getProperty("message_id", "").length() > 0, tools.log.toString());
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            in.consumeMessage(got);
            assertEquals("Grüße " + url, got.toString("UTF-8"));
            if (url.startsWith("stomp")) {
                assertTrue(in.loadMessage() != null, tools.log.toString());
                got.reset();
                in.consumeMessage(got);
                assertArrayEquals(file, got.toByteArray());
            }
            consumer.disconnect();
        }
    }

    /** One STOMP frame up to its NULL byte. */
    static String frame(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c > 0; c = in.read())
            b.write(c);
        return b.toString("UTF-8");
    }

    /** The broker drops the connection (as on a restart): the producer's next message goes over a new one. */
    @Test
    void stompProducerReconnectsAfterTheBrokerClosesTheConnection() throws Exception {
        try (ServerSocket broker = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            broker.setSoTimeout(15000);
            CompletableFuture<String> sent = new CompletableFuture<>();
            Thread t = new Thread(() -> {
                try {
                    for (int i = 0; i < 2; i++) {
                        Socket s = broker.accept();
                        assertTrue(frame(s.getInputStream()).startsWith("CONNECT"));
                        s.getOutputStream().write("CONNECTED\nversion:1.2\n\n\u0000".getBytes("UTF-8"));
                        if (i == 0)
                            s.close();
                        else
                            sent.complete(frame(s.getInputStream()));
                    }
                } catch (Throwable e) {
                    sent.completeExceptionally(e);
                }
            });
            t.start();
            TaskTools tools = new TaskTools();
            Properties context = new Properties();
            context.setProperty("url", "stomp://127.0.0.1:" + broker.getLocalPort());
            context.setProperty("username", "");
            Properties config = new Properties();
            config.setProperty("jms_destination", "/queue/files");
            CrushFTPJMSClient c = CrushFTPJMSClient.createClient(context, config, tools);
            c.connect();
            Thread.sleep(1000);
            c.getProducer().send("Grüße nach dem Neustart");
            String frame = sent.get(20, TimeUnit.SECONDS);
            assertTrue(frame.startsWith("SEND") && frame.endsWith("Grüße nach dem Neustart"), frame + tools.log);
            c.disconnect();
            t.join(5000);
        }
    }

    /** The task's connection test: JNDI settings as the admin page sends them, URL-encoded. */
    @Test
    void connectionTestOfTheTask() throws Exception {
        Properties request = new Properties();
        request.setProperty("type", "JMS");
        request.setProperty("jms_config_data", Common.url_encode("url=stomp://127.0.0.1:" + stomp + "\nusername=\n"));
        assertEquals("<commandResult><response>" + Common.url_encode("Success!") + "</response></commandResult>", TestTaskConnection.test(request));
        request.setProperty("jms_config_data", Common.url_encode("url=stomp://127.0.0.1:" + freePort() + "\n"));
        assertTrue(TestTaskConnection.test(request).startsWith("<commandResult><response>ERROR: "));
    }

    /** IBM MQ as the admin page configures it, with the broker's AMQP port as the queue manager's. */
    @Test
    void ibmMqProducerToConsumerAndItsTlsCheck() throws Exception {
        TaskTools tools = new TaskTools();
        Properties context = new Properties();
        for (String[] kv : new String[][] { { "provider", "ibmmq" }, { "queueManager", "QM1" }, { "hostname", "127.0.0.1" },
                { "port", "" + amqp }, { "channel", "DEV.APP.SVRCONN" } })
            context.setProperty(kv[0], kv[1]);
        Properties config = new Properties();
        config.setProperty("jms_destination", "DEV.QUEUE.1");
        byte[] file = new byte[4096];
        for (int i = 0; i < file.length; i++)
            file[i] = (byte) (i * 13);
        CrushFTPJMSClient producer = CrushFTPJMSClient.createClient(context, config, tools);
        assertTrue(producer instanceof MqClient);
        producer.connect();
        producer.getProducer().send("Grüße über IBM MQ");
        producer.getProducer().sendBytes(Files.newInputStream(Files.write(dir.resolve("mq.bin"), file)), new Properties());
        producer.disconnect();

        CrushFTPJMSClient consumer = CrushFTPJMSClient.createClient(context, config, tools);
        consumer.connect();
        CrushFTPJMSConsumer in = consumer.getConsumer();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(in.loadMessage() != null, tools.log.toString());
        in.consumeMessage(got);
        assertEquals("Grüße über IBM MQ", got.toString("UTF-8"));
        assertTrue(in.loadMessage() != null, tools.log.toString());
        got.reset();
        in.consumeMessage(got);
        assertArrayEquals(file, got.toByteArray());
        consumer.disconnect();

        context.setProperty("sslCipherSuite", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        Exception refused = assertThrows(Exception.class, () -> CrushFTPJMSClient.createClient(context, config, tools).connect());
        assertTrue(refused.getMessage().startsWith("Error: TLS is on (cipher suite TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256) but no sslPeerName is set"), refused.getMessage());
    }
}
