package net.garnolia.client.util;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging facade of the SMB library over java.util.logging. Messages with arguments use
 * {@link MessageFormat} placeholders ({0}, {1}, ...).
 */
public final class SmbLog {

    private static final Logger ROOT = Logger.getLogger("net.garnolia");

    private final Logger logger;

    private SmbLog(Logger logger) {
        this.logger = logger;
    }

    public static SmbLog of(Class<?> type) {
        return new SmbLog(Logger.getLogger(type.getName()));
    }

    /** True when the library logs at trace level (FINEST) at all. */
    public static boolean traceEnabled() {
        return ROOT.isLoggable(Level.FINEST);
    }

    public void trace(String message, Object... args) { log(Level.FINEST, message, args); }

    public void debug(String message, Object... args) { log(Level.FINE, message, args); }

    public void info(String message, Object... args) { log(Level.INFO, message, args); }

    public void warn(String message, Object... args) { log(Level.WARNING, message, args); }

    public void warn(String message, Throwable error) { logger.log(Level.WARNING, message, error); }

    public void error(String message, Throwable error) { logger.log(Level.SEVERE, message, error); }

    private void log(Level level, String message, Object[] args) {
        if (!logger.isLoggable(level)) return;
        logger.log(level, args == null || args.length == 0 ? message : MessageFormat.format(message, args));
    }
}
