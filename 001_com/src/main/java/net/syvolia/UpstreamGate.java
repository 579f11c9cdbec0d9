package net.syvolia;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

/**
 * The upstream connection limit: at most {@code limit} exchanges hold a slot at once, and those
 * that do not wait their turn, first come first served, rather than fail.
 */
final class UpstreamGate {

    /** How often a waiting exchange re-checks whether it has been abandoned. */
    private static final long POLL_MS = 200;

    private final int limit;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    private final ArrayDeque<Object> queue = new ArrayDeque<>();
    private int inUse;

    UpstreamGate(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be positive: " + limit);
        }
        this.limit = limit;
    }

    /**
     * Waits for a slot. Returns false when {@code abandoned} became true while waiting, in which
     * case no slot is taken.
     */
    boolean enter(BooleanSupplier abandoned) throws InterruptedException {
        lock.lock();
        try {
            // A new arrival takes a free slot at once only when nobody is already waiting.
            if (queue.isEmpty() && inUse < limit) {
                inUse++;
                return true;
            }

            Object ticket = new Object();
            queue.addLast(ticket);
            try {
                while (queue.peekFirst() != ticket || inUse >= limit) {
                    if (abandoned.getAsBoolean()) {
                        return false;
                    }
                    changed.await(POLL_MS, TimeUnit.MILLISECONDS);
                }
                inUse++;
                return true;
            } finally {
                queue.remove(ticket);

                // Leaving the queue may make the next waiter the head; wake waiters to re-check.
                changed.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Releases a slot; every exchange that entered must leave through here, on every path out.
     */
    void leave() {
        lock.lock();
        try {
            inUse--;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** Slots currently held. */
    int inUse() {
        lock.lock();
        try {
            return inUse;
        } finally {
            lock.unlock();
        }
    }

    /** How many exchanges are waiting right now. */
    int waiting() {
        lock.lock();
        try {
            return queue.size();
        } finally {
            lock.unlock();
        }
    }
}
