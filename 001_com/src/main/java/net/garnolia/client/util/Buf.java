package net.garnolia.client.util;

import java.util.Arrays;

/**
 * A little-endian byte buffer for SMB2 encoding. {@code new Buf(byte[])} reads from offset 0 of the
 * given bytes; {@code new Buf(int)} is an empty buffer that grows on demand as it is written.
 * {@link #size()} (also {@link #limit()}) is the high-water mark of what was written or given.
 */
public final class Buf {

    /** 100-ns intervals between 1601-01-01 and 1970-01-01. */
    private static final long FILETIME_EPOCH_DIFF = 116444736000000000L;

    private byte[] data;
    private int pos;
    private int size;

    public Buf(byte[] data) {
        this.data = data;
        this.size = data.length;
    }

    public Buf(int capacity) {
        this.data = new byte[Math.max(capacity, 16)];
    }

    // ---- reads ----

    private void need(int n) {
        if (n < 0 || pos + n > size)
            throw new IndexOutOfBoundsException("read of " + n + " bytes at " + pos + " past " + size);
    }

    public int readByte() {
        need(1);
        return data[pos++] & 0xFF;
    }

    public int readUShort() {
        need(2);
        int v = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
        pos += 2;
        return v;
    }

    public int readInt() {
        need(4);
        int v = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
        pos += 4;
        return v;
    }

    public long readLong() {
        long lo = readInt() & 0xFFFFFFFFL;
        long hi = readInt() & 0xFFFFFFFFL;
        return lo | hi << 32;
    }

    public byte[] readBytes(int n) {
        need(n);
        byte[] out = Arrays.copyOfRange(data, pos, pos + n);
        pos += n;
        return out;
    }

    /** n bytes at an absolute offset, leaving the position alone. */
    public byte[] bytesAt(int at, int n) {
        if (at < 0 || n < 0 || at + n > size)
            throw new IndexOutOfBoundsException(n + " bytes at " + at + " past " + size);
        return Arrays.copyOfRange(data, at, at + n);
    }

    public int remaining() { return size - pos; }

    public int position() { return pos; }

    public Buf position(int p) {
        if (p < 0) throw new IndexOutOfBoundsException("negative position " + p);
        if (p > data.length) grow(p);
        pos = p;
        return this;
    }

    public int limit() { return size; }

    public int size() { return size; }

    public byte[] array() { return data; }

    public byte[] toBytes() { return Arrays.copyOf(data, size); }

    // ---- writes ----

    private void grow(int needed) {
        if (needed <= data.length) return;
        data = Arrays.copyOf(data, Math.max(needed, data.length * 2));
    }

    private void advance(int n) {
        pos += n;
        if (pos > size) size = pos;
    }

    public Buf writeByte(int v) {
        grow(pos + 1);
        data[pos] = (byte) v;
        advance(1);
        return this;
    }

    public Buf writeShort(int v) {
        grow(pos + 2);
        data[pos] = (byte) v;
        data[pos + 1] = (byte) (v >>> 8);
        advance(2);
        return this;
    }

    public Buf writeInt(int v) {
        grow(pos + 4);
        putInt(pos, v);
        advance(4);
        return this;
    }

    public Buf writeLong(long v) {
        writeInt((int) v);
        return writeInt((int) (v >>> 32));
    }

    public Buf writeBytes(byte[] b) {
        return b == null ? this : writeBytes(b, 0, b.length);
    }

    public Buf writeBytes(byte[] b, int off, int len) {
        grow(pos + len);
        System.arraycopy(b, off, data, pos, len);
        advance(len);
        return this;
    }

    public Buf writeZero(int n) {
        grow(pos + n);
        Arrays.fill(data, pos, pos + n, (byte) 0);
        advance(n);
        return this;
    }

    /** Writes a Java time (ms since 1970) as a FILETIME; 0 stays 0. */
    public Buf writeFileTime(long epochMs) {
        return writeLong(toFileTime(epochMs));
    }

    /** Overwrites 4 bytes at an absolute offset, leaving the position alone. */
    public Buf writeIntAt(int at, int v) {
        grow(at + 4);
        putInt(at, v);
        if (at + 4 > size) size = at + 4;
        return this;
    }

    private void putInt(int at, int v) {
        data[at] = (byte) v;
        data[at + 1] = (byte) (v >>> 8);
        data[at + 2] = (byte) (v >>> 16);
        data[at + 3] = (byte) (v >>> 24);
    }

    public static long toFileTime(long epochMs) {
        return epochMs == 0 ? 0 : epochMs * 10000L + FILETIME_EPOCH_DIFF;
    }

    /** FILETIME to ms since 1970; 0 stays 0 and -1 stays -1 (the "leave unchanged" markers). */
    public static long fromFileTime(long fileTime) {
        return fileTime == 0 || fileTime == -1 ? fileTime : (fileTime - FILETIME_EPOCH_DIFF) / 10000L;
    }
}
