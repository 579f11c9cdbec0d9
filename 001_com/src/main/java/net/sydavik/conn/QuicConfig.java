/*
 * Holds every tunable a connection reads, as mutable fields with defaults, getters, and fluent
 * setters. Nothing is read from these fields until a connection asks for them, so all changes must
 * be made before the config is handed over. Two derived outputs exist: a congestion controller
 * built from the configured factory, and the transport parameters advertised to the peer, both
 * computed from the field values at the moment of the call.
 */
package net.sydavik.conn;

import java.util.function.IntFunction;

import net.sydavik.recovery.CongestionControl;
import net.sydavik.recovery.Cubic;
import net.sydavik.tls.TlsConfig;
import net.sydavik.tls.TransportParameters;

/**
 * All tunables for a {@link QuicConnection}, split by what they control.
 */
public final class QuicConfig {

    // --- transport ---

    private TlsConfig tls = new TlsConfig();
    /**
     * Also passed to the congestion-control factory and advertised as the maximum UDP payload
     * size, where it is raised to at least 1200.
     */
    private int maxDatagramSize = 1350;
    private long idleTimeoutMs = 30_000;
    /**
     * Byte length of locally generated connection IDs; QuicClient passes it to ConnectionId.random
     * for its local ID.
     */
    private int localConnectionIdLength = 8;

    // --- flow control ---

    private long initialMaxData = 10 * 1024 * 1024;
    /**
     * One value is advertised for three limits: bidirectional local, bidirectional remote, and
     * unidirectional stream data.
     */
    private long initialMaxStreamData = 1024 * 1024;
    private long initialMaxStreamsBidi = 100;
    private long initialMaxStreamsUni = 100;

    // --- loss recovery ---

    private int ackDelayExponent = 3;
    private long maxAckDelayMs = 25;

    /**
     * The factory receives the datagram size; Cubic::new fits because IntFunction takes an int.
     */
    private IntFunction<CongestionControl> congestionControl = Cubic::new;

    private boolean disableActiveMigration;

    public TlsConfig tls() {
        return tls;
    }

    /**
     * Setters store the value as given, with no checks, and return this so calls can chain.
     */
    public QuicConfig tls(TlsConfig tls) {
        this.tls = tls;
        return this;
    }

    public int maxDatagramSize() {
        return maxDatagramSize;
    }

    public QuicConfig maxDatagramSize(int size) {
        this.maxDatagramSize = size;
        return this;
    }

    public long idleTimeoutMs() {
        return idleTimeoutMs;
    }

    public QuicConfig idleTimeoutMs(long ms) {
        this.idleTimeoutMs = ms;
        return this;
    }

    public int localConnectionIdLength() {
        return localConnectionIdLength;
    }

    public QuicConfig localConnectionIdLength(int length) {
        this.localConnectionIdLength = length;
        return this;
    }

    public long initialMaxData() {
        return initialMaxData;
    }

    public QuicConfig initialMaxData(long bytes) {
        this.initialMaxData = bytes;
        return this;
    }

    public long initialMaxStreamData() {
        return initialMaxStreamData;
    }

    public QuicConfig initialMaxStreamData(long bytes) {
        this.initialMaxStreamData = bytes;
        return this;
    }

    public long initialMaxStreamsBidi() {
        return initialMaxStreamsBidi;
    }

    public QuicConfig initialMaxStreamsBidi(long count) {
        this.initialMaxStreamsBidi = count;
        return this;
    }

    public long initialMaxStreamsUni() {
        return initialMaxStreamsUni;
    }

    public QuicConfig initialMaxStreamsUni(long count) {
        this.initialMaxStreamsUni = count;
        return this;
    }

    public int ackDelayExponent() {
        return ackDelayExponent;
    }

    public long maxAckDelayMs() {
        return maxAckDelayMs;
    }

    public QuicConfig maxAckDelayMs(long ms) {
        this.maxAckDelayMs = ms;
        return this;
    }

    public QuicConfig congestionControl(IntFunction<CongestionControl> factory) {
        this.congestionControl = factory;
        return this;
    }

    /**
     * The factory is applied at call time, so a maxDatagramSize set after the factory still
     * reaches the controller.
     */
    public CongestionControl newCongestionControl() {
        return congestionControl.apply(maxDatagramSize);
    }

    public QuicConfig disableActiveMigration(boolean disable) {
        this.disableActiveMigration = disable;
        return this;
    }

    /** The transport parameters this endpoint advertises to the peer. */
    public TransportParameters toTransportParameters() {
        // Built anew on each call from the current fields. The payload size is floored, so a
        // maxDatagramSize of 1000 advertises 1200 and the default 1350 advertises 1350; the active
        // connection ID limit is always 4.
        return new TransportParameters()
                .maxIdleTimeoutMs(idleTimeoutMs)
                .maxUdpPayloadSize(Math.max(1200, maxDatagramSize))
                .initialMaxData(initialMaxData)
                .initialMaxStreamDataBidiLocal(initialMaxStreamData)
                .initialMaxStreamDataBidiRemote(initialMaxStreamData)
                .initialMaxStreamDataUni(initialMaxStreamData)
                .initialMaxStreamsBidi(initialMaxStreamsBidi)
                .initialMaxStreamsUni(initialMaxStreamsUni)
                .ackDelayExponent(ackDelayExponent)
                .maxAckDelayMs(maxAckDelayMs)
                .activeConnectionIdLimit(4L)
                .disableActiveMigration(disableActiveMigration);
    }
}
