package net.syvolia;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Writes to standard output with a timestamp in front of every message.
 */
final class StandardOutLog implements ProxyLog {

    static final StandardOutLog INSTANCE = new StandardOutLog();

    // Local time in the system's default zone, to the millisecond.
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    private StandardOutLog() {
    }

    @Override
    public boolean enabled(int level) {
        return true;
    }

    @Override
    public void log(int level, String message) {
        System.out.println(TIMESTAMP.format(Instant.now()) + "  " + message);
    }

    @Override
    public void log(int level, String message, Throwable error) {

        // Held across both writes so nothing else lands between a message and its stack trace.
        synchronized (System.out) {
            log(level, message);
            if (error != null) {
                error.printStackTrace(System.out);
            }
        }
    }
}
