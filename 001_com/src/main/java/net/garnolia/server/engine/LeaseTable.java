package net.garnolia.server.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lease registry: lease key to the lease state granted for it and the open handles
 * holding it.
 *
 * <p>Thread-safe: one monitor covers the map and the lease records, because the
 * decisions this object makes are aggregates over exactly that state.
 */
final class LeaseTable {

    /** The read-caching lease state bit, the only one this table grants. */
    static final int READ_CACHING = 0x01;

    /**
     * One held lease.
     *
     * <p>{@link #epoch} starts as the epoch the requester sent; version 2 leases advance
     * it on each state change.
     */
    static final class Lease {

        /** The key as the client sent it, compared exactly. */
        final byte[] key;
        /** The lease version; only version 2 advances the epoch. */
        final int version;
        int epoch;
        int state;
        /** The share and path of the latest grant. */
        String share;
        String path;
        /** The handles the lease was granted to. */
        final List<OpenHandle> opens = new ArrayList<>(2);

        Lease(byte[] key, int version) {
            this.key = key.clone();
            this.version = version;
        }
    }

    /**
     * An immutable copy of a lease's key, version, epoch and state.
     */
    static final class Snapshot {
        final byte[] key;
        final int version;
        final int epoch;
        final int state;

        Snapshot(Lease lease) {
            this.key = lease.key.clone();
            this.version = lease.version;
            this.epoch = lease.epoch;
            this.state = lease.state;
        }
    }

    /** Lease key hex to its single live record. */
    private final Map<String, Lease> byKey = new HashMap<>();

    /**
     * Records a grant or a re-grant to a handle.
     *
     * @param handle the handle being granted the lease
     * @return the lease's state after the grant
     */
    synchronized Snapshot grant(byte[] key, int version, int requestEpoch,
                                String share, String path, OpenHandle handle, int requestedState) {
        String leaseKey = hex(key);
        Lease lease = byKey.get(leaseKey);
        if (lease == null) {
            lease = new Lease(key, version);
            // A new lease starts from the epoch the client sent.
            lease.epoch = requestEpoch;
            byKey.put(leaseKey, lease);
        }
        lease.share = share;
        lease.path = path;
        // Only read caching is granted; other requested bits are dropped.
        int want = requestedState & READ_CACHING;
        if (want != 0 && lease.state == 0) {
            lease.state = want;
            // Version 2 leases advance the epoch on each state change, wrapping at 16 bits.
            if (lease.version == 2) {
                lease.epoch = (lease.epoch + 1) & 0xFFFF;
            }
        }
        if (!lease.opens.contains(handle)) {
            lease.opens.add(handle);
        }
        return new Snapshot(lease);
    }

    /** Drops closed handles from each lease, and leases with no handle left. */
    synchronized void sweepClosed() {
        Iterator<Lease> it = byKey.values().iterator();
        while (it.hasNext()) {
            Lease lease = it.next();
            lease.opens.removeIf(OpenHandle::isClosed);
            if (lease.opens.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Breaks every other held lease on the given share and path to no caching.
     *
     * @param exceptKey the caller's own key, or {@code null} when it holds none
     * @return the leases as they were before the break
     */
    synchronized List<Snapshot> breakOthers(String share, String path, byte[] exceptKey) {
        List<Snapshot> out = new ArrayList<>(1);
        String except = exceptKey == null ? null : hex(exceptKey);
        for (Map.Entry<String, Lease> entry : byKey.entrySet()) {
            Lease lease = entry.getValue();
            if (lease.state == 0 || entry.getKey().equals(except)) {
                continue;
            }
            // Share and path are compared case-insensitively.
            if (!lease.share.equalsIgnoreCase(share)
                    || !lease.path.equalsIgnoreCase(path)) {
                continue;
            }
            out.add(new Snapshot(lease));   // the state before the break
            lease.state = 0;
            if (lease.version == 2) {
                lease.epoch = (lease.epoch + 1) & 0xFFFF;
            }
        }
        return out;
    }

    /** The epoch following a snapshot's: version 1 has none to keep. */
    static int newEpoch(Snapshot snapshot) {
        return snapshot.version == 2 ? (snapshot.epoch + 1) & 0xFFFF : 0;
    }

    /** Drops every entry. */
    synchronized void clear() {
        byKey.clear();
    }

    /** The number of tracked lease keys. */
    synchronized int size() {
        return byKey.size();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte octet : bytes) {
            sb.append(Character.forDigit((octet >> 4) & 0xF, 16))
              .append(Character.forDigit(octet & 0xF, 16));
        }
        return sb.toString();
    }
}
