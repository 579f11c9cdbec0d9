package com.branevik.job.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Kafka task's producer sends to a Kafka broker (KRaft, one node) that
 * the test runs as a process of its own from the served kafka_2.13 jars.
 */
class BraneVikKafkaProducerTest {
    @TempDir
    static Path dir;
    static Process broker;
    static int port;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static ProcessBuilder java(String main, String... args) {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Xmx512m", "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    @BeforeAll
    static void startBroker() throws Exception {
        port = freePort();
        int controller = freePort();
        Path conf = dir.resolve("server.properties");
        Files.writeString(conf, "process.roles=broker,controller\nnode.id=1\n"
                + "controller.quorum.voters=1@127.0.0.1:" + controller + "\n"
                + "listeners=PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller + "\n"
                + "advertised.listeners=PLAINTEXT://127.0.0.1:" + port + "\ncontroller.listener.names=CONTROLLER\n"
                + "listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT\n"
                + "log.dirs=" + dir.resolve("data") + "\nnum.partitions=1\noffsets.topic.replication.factor=1\n"
                + "transaction.state.log.replication.factor=1\ntransaction.state.log.min.isr=1\n"
                + "share.coordinator.state.topic.replication.factor=1\nshare.coordinator.state.topic.min.isr=1\n"
                + "auto.create.topics.enable=true\n");
        Process format = java("kafka.tools.StorageTool", "format", "-t", "MkU3OEVBNTcwNTJENDM2Qg", "-c", conf.toString()).start();
        String out = new String(format.getInputStream().readAllBytes());
        assertEquals(0, format.waitFor(), out);
        broker = java("kafka.Kafka", conf.toString()).redirectOutput(dir.resolve("broker.log").toFile()).start();
        long until = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > until || !broker.isAlive())
                    throw new IllegalStateException("the broker did not start: " + Files.readString(dir.resolve("broker.log")));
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

    static Properties prefs(int brokerPort) {
        Properties p = new Properties();
        p.setProperty("kafka_host", "127.0.0.1");
        p.setProperty("kafka_port", "" + brokerPort);
        p.setProperty("kafka_topic_name", "transfers");
        return p;
    }

    @Test
    void sendsARecordToTheBroker() throws Exception {
        TaskTools tools = new TaskTools();
        BraneVikKafkaProducer producer = new BraneVikKafkaProducer(BraneVikKafkaProducer.loadConfig(prefs(port)), tools);
        try {
            producer.testConnection();
            producer.sendData("transfers", "file1", "hello".getBytes(StandardCharsets.UTF_8));
            producer.sendData("transfers", "file2", new byte[] { 1, 2 });
        } finally {
            producer.close();
        }
        assertTrue(tools.log.contains("KafkaTask: Connected successfully."), tools.log.toString());
        assertTrue(tools.log.lastElement().toString().matches("KafkaTask: Sent: \\{file2:transfers\\}, topic: transfers, partition: 0, offset: 1"),
                tools.log.toString());
    }

    @Test
    void noBrokerFailsTheConnectionTest() throws Exception {
        TaskTools tools = new TaskTools();
        Properties p = BraneVikKafkaProducer.loadConfig(prefs(freePort()));
        ((Properties) p.get("kafka_connection_config")).put("max.block.ms", "1500");
        BraneVikKafkaProducer producer = new BraneVikKafkaProducer(p, tools);
        try {
            assertThrows(Exception.class, producer::testConnection);
        } finally {
            producer.close();
        }
        assertTrue(tools.log.firstElement().toString().startsWith("KafkaTask: Connection failed: "), tools.log.toString());
    }
}
