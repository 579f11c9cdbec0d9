/*
 * Keeps acknowledged packet numbers as disjoint inclusive ranges in a list sorted from largest to
 * smallest. On every insert, ranges that overlap or sit next to the new one are merged with it.
 * Single numbers and spans both go through addRange, which finds the first stored range not lying
 * wholly above the new one, absorbs each following range that overlaps or abuts it, and puts one
 * merged range in their place. Queries, truncation and removal all rely on that order: index 0
 * holds the largest number and the last entry holds the smallest.
 */
package net.sydavik.frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranges of acknowledged packet numbers, largest first, merged whenever they touch.
 */
public final class AckRanges {

    /** Inclusive packet number range. */
    public record Range(long lo, long hi) {

        /**
         * Rejects a negative start or reversed bounds; lo equal to hi is a single packet.
         */
        public Range {
            if (lo < 0 || hi < lo) {
                throw new IllegalArgumentException("bad ack range [" + lo + "," + hi + "]");
            }
        }

        public long count() {
            return hi - lo + 1;
        }

        public boolean contains(long packetNumber) {
            return packetNumber >= lo && packetNumber <= hi;
        }

        @Override
        public String toString() {
            return lo == hi ? Long.toString(lo) : lo + "-" + hi;
        }
    }

    /**
     * Kept descending and non-touching, so this merged form is unique for a given set of numbers.
     */
    private final List<Range> ranges = new ArrayList<>();

    public static AckRanges of(long... packetNumbers) {
        AckRanges r = new AckRanges();
        for (long pn : packetNumbers) {
            r.add(pn);
        }
        return r;
    }

    public boolean isEmpty() {
        return ranges.isEmpty();
    }

    public int rangeCount() {
        return ranges.size();
    }

    /** Returns an unmodifiable copy of the ranges, largest first. */
    public List<Range> ranges() {
        return List.copyOf(ranges);
    }

    public long largest() {
        requireNotEmpty();
        return ranges.get(0).hi();
    }

    public long smallest() {
        requireNotEmpty();
        return ranges.get(ranges.size() - 1).lo();
    }

    public boolean contains(long packetNumber) {
        for (Range r : ranges) {
            // Ranges are descending, so once a range ends below the number, no later range can
            // contain it.
            if (r.hi() < packetNumber) {
                return false;
            }
            if (r.contains(packetNumber)) {
                return true;
            }
        }
        return false;
    }

    public void add(long packetNumber) {
        addRange(packetNumber, packetNumber);
    }

    public void addRange(long lo, long hi) {
        if (lo < 0 || hi < lo) {
            throw new IllegalArgumentException("bad ack range [" + lo + "," + hi + "]");
        }
        // find insertion point: ranges are kept in descending order
        int insertAt = 0;
        // Skips ranges that start more than one above hi. With [10-12] stored, adding 8 skips it
        // (10 > 9), while adding 9 stops here and later merges into 9-12.
        while (insertAt < ranges.size() && ranges.get(insertAt).lo() > hi + 1) {
            insertAt++;
        }
        long mergedLo = lo;
        long mergedHi = hi;
        int removeFrom = insertAt;
        while (removeFrom < ranges.size()) {
            Range r = ranges.get(removeFrom);
            // Stops at the first range ending more than one below the merged start, since a gap
            // separates it.
            if (r.hi() + 1 < mergedLo) {
                break;
            }
            mergedLo = Math.min(mergedLo, r.lo());
            mergedHi = Math.max(mergedHi, r.hi());
            removeFrom++;
        }
        // Removes the absorbed ranges and inserts their union at the same index, which keeps the
        // descending order.
        ranges.subList(insertAt, removeFrom).clear();
        ranges.add(insertAt, new Range(mergedLo, mergedHi));
    }

    /** Drops all but the {@code limit} largest ranges. */
    public void truncateTo(int limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("limit must be positive: " + limit);
        }
        while (ranges.size() > limit) {
            // Removing from the end drops the smallest ranges first.
            ranges.remove(ranges.size() - 1);
        }
    }

    /** Forgets everything up to and including {@code packetNumber}. */
    public void removeUpTo(long packetNumber) {
        // Ranges wholly at or below the cutoff go first; the loop then clips any remaining range
        // that straddles it.
        ranges.removeIf(range -> range.hi() <= packetNumber);
        for (int i = 0; i < ranges.size(); i++) {
            Range r = ranges.get(i);
            if (r.lo() <= packetNumber) {
                ranges.set(i, new Range(packetNumber + 1, r.hi()));
            }
        }
    }

    private void requireNotEmpty() {
        if (ranges.isEmpty()) {
            throw new IllegalStateException("no acknowledged packets");
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the merged lists, so sets built in different orders still compare
        // equal.
        return o instanceof AckRanges other && ranges.equals(other.ranges);
    }

    @Override
    public int hashCode() {
        return ranges.hashCode();
    }

    @Override
    public String toString() {
        return ranges.toString();
    }
}
