package com.branevik.utils.syslog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** SyslogSender over UDP to a listener on 127.0.0.1, in the legacy and the RFC 5424 format. */
class SyslogSenderTest {

    @Test
    void udpLinesReachALocalListener() throws Exception {
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            listener.setSoTimeout(5000);
            SyslogConfig c = new SyslogConfig();
            c.setPort(listener.getLocalPort());
            c.setIdent("app");
            try (SyslogSender s = new SyslogSender(c)) {
                s.info("hello legacy");
                String line = receive(listener);
                assertTrue(line.startsWith("<14>") && line.endsWith("app: hello legacy"), line);
            }
            c.setFormat(SyslogConfig.Format.RFC5424);
            c.setFacility("local0");
            try (SyslogSender s = new SyslogSender(c)) {
                s.error("hello 5424");
                String line = receive(listener);
                assertTrue(line.startsWith("<131>1 ") && line.contains(" app ") && line.endsWith("hello 5424"), line);
            }
        }
    }

    private static String receive(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        s.receive(p);
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
    }
}
