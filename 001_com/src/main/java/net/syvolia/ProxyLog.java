package net.syvolia;

/**
 * Where a proxy writes what it is doing, with levels from {@link #LIFECYCLE} (fewest messages)
 * to {@link #DEBUG} (most).
 */
public interface ProxyLog {

    int LIFECYCLE = 0;
    int CONNECTION = 1;
    int REQUEST = 2;
    int DEBUG = 3;

    /** Whether messages at this level are wanted; tested before a message is built. */
    boolean enabled(int level);

    void log(int level, String message);

    void log(int level, String message, Throwable error);

    /** A log writing timestamped lines to standard output. */
    static ProxyLog standardOut() {
        return StandardOutLog.INSTANCE;
    }
}
