package net.garnolia.client;

/** Transport settings of an SMB connection. */
public final class SmbConfig {

    private int socketTimeoutMs = 60_000;
    private boolean tcpNoDelay = true;
    private int soSndBuf = 0;
    private int maxReadSize = 8 * 1024 * 1024;
    private int maxWriteSize = 8 * 1024 * 1024;
    private int transactBufferSize = 65536;

    public static SmbConfig defaults() { return new SmbConfig(); }

    public SmbConfig socketTimeoutMs(int v) { socketTimeoutMs = v; return this; }
    public SmbConfig tcpNoDelay(boolean v) { tcpNoDelay = v; return this; }
    public SmbConfig soSndBuf(int v) { soSndBuf = v; return this; }
    public SmbConfig maxReadSize(int v) { maxReadSize = v; return this; }
    public SmbConfig maxWriteSize(int v) { maxWriteSize = v; return this; }
    public SmbConfig transactBufferSize(int v) { transactBufferSize = v; return this; }

    public int socketTimeoutMs() { return socketTimeoutMs; }
    public boolean tcpNoDelay() { return tcpNoDelay; }
    public int soSndBuf() { return soSndBuf; }
    public int maxReadSize() { return maxReadSize; }
    public int maxWriteSize() { return maxWriteSize; }
    public int transactBufferSize() { return transactBufferSize; }
}
