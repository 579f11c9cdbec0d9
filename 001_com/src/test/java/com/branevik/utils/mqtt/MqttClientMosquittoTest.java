package com.branevik.utils.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MqttClient against Debian's mosquitto (MQTT v5), started by the test on a loopback port with one user. */
class MqttClientMosquittoTest {
    @TempDir
    static Path dir;
    static Process broker;
    static int port;

    @BeforeAll
    static void startBroker() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path pw = dir.resolve("passwd");
        Process p = new ProcessBuilder("mosquitto_passwd", "-b", "-c", pw.toString(), "alice", "secret")
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
        // mosquitto started as root reads its files as the mosquitto user
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        Files.setPosixFilePermissions(pw, PosixFilePermissions.fromString("rw-r--r--"));
        Files.writeString(dir.resolve("mosquitto.conf"), "listener " + port + " 127.0.0.1\nallow_anonymous false\n"
                + "password_file " + pw + "\npersistence false\n");
        broker = new ProcessBuilder("mosquitto", "-c", dir.resolve("mosquitto.conf").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > until || !broker.isAlive())
                    throw new IllegalStateException("mosquitto did not start: " + Files.readString(dir.resolve("mosquitto.log")));
                Thread.sleep(100);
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

    static MqttClient connect(String id, String password) throws MqttException {
        MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, id);
        c.setTimeToWait(5000);
        MqttConnectionOptions o = new MqttConnectionOptions();
        o.setUserName("alice");
        o.setPassword(password.getBytes(StandardCharsets.UTF_8));
        o.setConnectionTimeout(5);
        c.connect(o);
        return c;
    }

    @Test
    void publishesAndReceivesAtEachQos() throws Exception {
        MqttClient sub = connect("sub", "secret");
        MqttClient pub = connect("pub", "secret");
        try {
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            assertEquals(2, sub.subscribe("plant/+/temp", 2,
                    (topic, m) -> got.add(topic + "=" + new String(m.getPayload(), StandardCharsets.UTF_8) + "@" + m.getQos())));
            for (int qos = 0; qos <= 2; qos++)
                pub.publish("plant/" + qos + "/temp", ("t" + qos).getBytes(StandardCharsets.UTF_8), qos, false);
            pub.publish("plant/x/humidity", new byte[] { 1 }, 1, false); // matches no filter
            for (int qos = 0; qos <= 2; qos++)
                assertEquals("plant/" + qos + "/temp=t" + qos + "@" + qos, got.poll(5, TimeUnit.SECONDS));
            sub.unsubscribe("plant/+/temp");
            pub.publish("plant/9/temp", new byte[] { 9 }, 1, false);
            assertEquals(null, got.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            pub.disconnect();
            sub.disconnect();
        }
        assertFalse(pub.isConnected());
    }

    @Test
    void badPasswordIsRefusedWithTheBrokersReasonCode() {
        MqttException e = assertThrows(MqttException.class, () -> connect("bad", "wrong"));
        assertTrue(e.getReasonCode() == 0x86 || e.getReasonCode() == 0x87, "reason " + e.getReasonCode());
    }

    @Test
    void topicRules() {
        assertTrue(MqttClient.topicMatches("a/#", "a"));
        assertTrue(MqttClient.topicMatches("a/+/c", "a/b/c"));
        assertFalse(MqttClient.topicMatches("+/x", "$SYS/x"));
        assertThrows(IllegalArgumentException.class, () -> MqttClient.validateTopicFilter("a/#/b"));
        assertThrows(IllegalArgumentException.class, () -> MqttClient.validateTopicName("a/+"));
    }
}
