package net.sydavik.conn;

import java.util.EnumMap;
import java.util.Map;

import net.sydavik.crypto.AeadAlgorithm;
import net.sydavik.crypto.Hkdf;
import net.sydavik.crypto.InitialSecrets;
import net.sydavik.crypto.PacketKeys;
import net.sydavik.packet.ConnectionId;
import net.sydavik.packet.EncryptionLevel;
import net.sydavik.tls.CipherSuite;

/**
 * Owns a connection's packet-protection keys across all encryption levels.
 *
 * <p>Read and write keys are tracked separately per level. Only
 * {@link EncryptionLevel#ONE_RTT} has a key phase and supports rotation.
 *
 * <p>Key phase handling: after a key update the store keeps the read keys
 * of the previous phase and derives the next generation's keys from the
 * current ones. On the write side, at most one update may be in flight at a
 * time: a second update may not be initiated until a packet has been
 * received in the new phase.
 *
 * <p><strong>Not thread-safe.</strong> All access is confined to the
 * connection's event loop.
 */
public final class KeyStore {

    private final boolean isServer;

    private final Map<EncryptionLevel, PacketKeys> readKeys = new EnumMap<>(EncryptionLevel.class);
    private final Map<EncryptionLevel, PacketKeys> writeKeys = new EnumMap<>(EncryptionLevel.class);

    /** Keys from the previous 1-RTT phase, kept to decrypt older packets. */
    private PacketKeys previousRead;
    /** Lowest packet number received in the current 1-RTT phase; lower ones of the other phase are older. */
    private long currentPhaseFirst = Long.MAX_VALUE;

    /** Next-generation read keys, derived ahead of the peer's update. */
    private PacketKeys nextRead;
    /** Next-generation write keys, derived ahead of a local update. */
    private PacketKeys nextWrite;

    private boolean currentKeyPhase;

    /**
     * Whether a local key update is allowed. Cleared when an update is
     * initiated, and remains cleared until a packet is received in the new
     * phase, guaranteeing only one update is ever in flight.
     */
    private boolean updateAllowed = true;

    public KeyStore(boolean isServer) {
        this.isServer = isServer;
    }

    // ---------------------------------------------------------------------
    // installation

    /** Derives and installs the initial keys for the given destination connection ID. */
    public void installInitialKeys(ConnectionId destinationConnectionId) {
        InitialSecrets initial = InitialSecrets.forV1(destinationConnectionId.toBytes());
        readKeys.put(EncryptionLevel.INITIAL, initial.readKeys(isServer));
        writeKeys.put(EncryptionLevel.INITIAL, initial.writeKeys(isServer));
    }

    /**
     * Installs traffic secrets at an encryption level. Either secret may be
     * {@code null} when only one direction is available.
     */
    public void installSecrets(EncryptionLevel level, byte[] readSecret, byte[] writeSecret, CipherSuite suite) {
        Hkdf hkdf = suite.hkdf();
        AeadAlgorithm aead = suite.aead();
        if (readSecret != null) {
            PacketKeys keys = PacketKeys.derive(hkdf, aead, readSecret);
            readKeys.put(level, keys);
            if (level == EncryptionLevel.ONE_RTT) {
                nextRead = keys.nextKeyPhase();
            }
        }
        if (writeSecret != null) {
            PacketKeys keys = PacketKeys.derive(hkdf, aead, writeSecret);
            writeKeys.put(level, keys);
            if (level == EncryptionLevel.ONE_RTT) {
                nextWrite = keys.nextKeyPhase();
            }
        }
    }

    // ---------------------------------------------------------------------
    // lookup

    public PacketKeys readKeys(EncryptionLevel level) {
        return readKeys.get(level);
    }

    public PacketKeys writeKeys(EncryptionLevel level) {
        return writeKeys.get(level);
    }

    public boolean hasReadKeys(EncryptionLevel level) {
        return readKeys.containsKey(level);
    }

    public boolean hasWriteKeys(EncryptionLevel level) {
        return writeKeys.containsKey(level);
    }

    public boolean currentKeyPhase() {
        return currentKeyPhase;
    }

    /**
     * Returns the read keys to try for an incoming 1-RTT packet carrying the
     * given key phase bit and packet number.
     */
    public PacketKeys readKeysForPhase(boolean keyPhase, long packetNumber) {
        if (keyPhase == currentKeyPhase) {
            return readKeys.get(EncryptionLevel.ONE_RTT);
        }
        // Phase flipped: an older packet of the previous phase, else the peer has initiated an update.
        return isPreviousPhase(packetNumber) ? previousRead : nextRead;
    }

    /** Whether a packet of the other key phase with this number was sent before the current phase. */
    public boolean isPreviousPhase(long packetNumber) {
        return previousRead != null && packetNumber < currentPhaseFirst;
    }

    // ---------------------------------------------------------------------
    // key update (1-RTT only)

    /**
     * Switches read and write keys to the next generation after detecting a
     * peer-initiated key phase change in the packet with the given number.
     */
    public void onPeerKeyUpdate(long packetNumber) {
        previousRead = readKeys.get(EncryptionLevel.ONE_RTT);
        currentPhaseFirst = packetNumber;
        readKeys.put(EncryptionLevel.ONE_RTT, nextRead);
        nextRead = nextRead.nextKeyPhase();

        writeKeys.put(EncryptionLevel.ONE_RTT, nextWrite);
        nextWrite = nextWrite.nextKeyPhase();

        currentKeyPhase = !currentKeyPhase;
        updateAllowed = false;
    }

    /**
     * Initiates a local key update by switching the read and write keys to the
     * next generation. Returns {@code false} if a previous update has not yet been
     * confirmed or no next-generation keys exist.
     */
    public boolean initiateKeyUpdate() {
        if (!updateAllowed || nextWrite == null || nextRead == null) {
            return false;
        }
        previousRead = readKeys.get(EncryptionLevel.ONE_RTT);
        currentPhaseFirst = Long.MAX_VALUE;
        readKeys.put(EncryptionLevel.ONE_RTT, nextRead);
        nextRead = nextRead.nextKeyPhase();
        writeKeys.put(EncryptionLevel.ONE_RTT, nextWrite);
        nextWrite = nextWrite.nextKeyPhase();
        currentKeyPhase = !currentKeyPhase;
        updateAllowed = false;
        return true;
    }

    /**
     * Re-allows a local key update. Called once a packet has been received in
     * the current phase, with its number.
     */
    public void onPacketReceivedInCurrentPhase(long packetNumber) {
        currentPhaseFirst = Math.min(currentPhaseFirst, packetNumber);
        updateAllowed = true;
    }

    // ---------------------------------------------------------------------
    // discard

    /** Discards keys for a level that is no longer in use. */
    public void discard(EncryptionLevel level) {
        PacketKeys removedRead = readKeys.remove(level);
        PacketKeys removedWrite = writeKeys.remove(level);
        if (removedRead != null) {
            removedRead.destroyIncludingHeaderKey();
        }
        if (removedWrite != null) {
            removedWrite.destroyIncludingHeaderKey();
        }
    }

    /** Destroys all remaining keys held by this store. */
    public void destroy() {
        for (EncryptionLevel level : EncryptionLevel.values()) {
            discard(level);
        }
        if (previousRead != null) {
            previousRead.destroy();
        }
        if (nextRead != null) {
            nextRead.destroy();
        }
        if (nextWrite != null) {
            nextWrite.destroy();
        }
    }
}
