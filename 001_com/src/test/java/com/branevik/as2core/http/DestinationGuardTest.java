package com.branevik.as2core.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Where an asynchronous receipt may be posted (job 3). Literal addresses only: no lookup leaves the machine. */
class DestinationGuardTest {

    @Test
    void privateTargetsNeedTheOptIn() {
        assertFalse(new DestinationGuard(List.of(), false).check("http://127.0.0.1:8080/mdn").allowed());
        assertFalse(new DestinationGuard(List.of(), false).check("http://[::1]/mdn").allowed());
        DestinationGuard.Decision d = new DestinationGuard(List.of(), true).check("http://127.0.0.1:8080/mdn");
        assertTrue(d.allowed());
        assertEquals(InetAddress.getLoopbackAddress(), d.address());
    }

    @Test
    void prefixesEndAtAPathBoundary() {
        DestinationGuard g = new DestinationGuard(List.of("http://127.0.0.1:8080/mdn"), true);
        assertTrue(g.check("http://127.0.0.1:8080/mdn/in?x=1").allowed());
        assertFalse(g.check("http://127.0.0.1:8080/mdnx").allowed());
        assertFalse(g.check("http://127.0.0.1:8081/mdn").allowed());
        assertFalse(g.check("http://user@127.0.0.1:8080/mdn").allowed());
        assertFalse(g.check("ftp://127.0.0.1:8080/mdn").allowed());
    }
}
