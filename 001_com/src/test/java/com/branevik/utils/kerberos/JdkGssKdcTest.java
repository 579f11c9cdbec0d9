package com.branevik.utils.kerberos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A GSS initiator and acceptor through JdkGss, logged in against Debian's krb5kdc on 127.0.0.1. */
class JdkGssKdcTest {

    @TempDir
    Path dir;

    void run(Map<String, String> env, String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
        pb.environment().putAll(env);
        assertEquals(0, pb.start().waitFor(), String.join(" ", cmd) + ": " + Files.readString(dir.resolve("out.txt")));
    }

    @Test
    void initiatorAndAcceptorOnLoopbackKdc() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path krb5 = dir.resolve("krb5.conf"), kdc = dir.resolve("kdc.conf");
        Files.writeString(krb5, "[libdefaults]\n default_realm = TEST.LOCAL\n dns_lookup_kdc = false\n dns_lookup_realm = false\n"
                + " dns_canonicalize_hostname = false\n rdns = false\n udp_preference_limit = 1\n"
                + "[realms]\n TEST.LOCAL = {\n  kdc = 127.0.0.1:" + port + "\n }\n");
        Files.writeString(kdc, "[kdcdefaults]\n kdc_ports = " + port + "\n kdc_tcp_listen = 127.0.0.1:" + port + "\n kdc_listen = 127.0.0.1:" + port + "\n"
                + "[realms]\n TEST.LOCAL = {\n  database_name = " + dir.resolve("principal") + "\n  key_stash_file = " + dir.resolve("stash") + "\n"
                + "  acl_file = " + dir.resolve("kadm5.acl") + "\n }\n"
                + "[logging]\n kdc = FILE:" + dir.resolve("kdc.log") + "\n");
        Map<String, String> env = Map.of("KRB5_CONFIG", krb5.toString(), "KRB5_KDC_PROFILE", kdc.toString());
        run(env, "kdb5_util", "create", "-s", "-P", "master pw", "-r", "TEST.LOCAL");
        run(env, "kadmin.local", "-r", "TEST.LOCAL", "-q", "addprinc -pw user1-pw user1");
        run(env, "kadmin.local", "-r", "TEST.LOCAL", "-q", "addprinc -randkey HTTP/localhost");
        run(env, "kadmin.local", "-r", "TEST.LOCAL", "-q", "ktadd -k " + dir.resolve("http.keytab") + " HTTP/localhost");
        ProcessBuilder pb = new ProcessBuilder("krb5kdc", "-n", "-r", "TEST.LOCAL").redirectErrorStream(true).redirectOutput(dir.resolve("kdc.out").toFile());
        pb.environment().putAll(env);
        Process kdcProcess = pb.start();
        try {
            Thread.sleep(500);
            KerberosLogin user = KerberosLogin.login(KerberosSettings.password("user1@TEST.LOCAL", "user1-pw".toCharArray()).krb5Conf(krb5.toString()));
            assertTrue(user.hasCurrentTgt());
            KerberosLogin service = KerberosLogin.login(KerberosSettings.acceptor("HTTP/localhost@TEST.LOCAL", dir.resolve("http.keytab").toString()).krb5Conf(krb5.toString()));

            JdkGss gss = new JdkGss();
            GssInitiator in = gss.initiator(user, ServicePrincipal.parse("HTTP@localhost"), true, true);
            GssAcceptor acc = gss.acceptor(service);
            byte[] token = in.step(new byte[0]);
            while (!in.isEstablished()) {
                byte[] back = acc.step(token);
                token = in.step(back);
            }
            if (token != null) acc.step(token);
            assertTrue(acc.isEstablished() && in.isMutualAuthDone());
            assertEquals("user1@TEST.LOCAL", acc.initiatorName());

            // the user's login holds no key, so it cannot accept
            assertThrows(IllegalArgumentException.class, () -> gss.acceptor(user));
            KerberosException wrong = assertThrows(KerberosException.class, () -> KerberosLogin.login(
                    KerberosSettings.password("user1@TEST.LOCAL", "not it".toCharArray()).krb5Conf(krb5.toString())));
            assertTrue(KerberosErrors.isCredentialError(wrong), wrong.getMessage());
        } finally {
            kdcProcess.destroy();
            kdcProcess.waitFor();
        }
    }
}
