package net.syvolia;

/**
 * Wraps a {@link ProxyLog} so that every message stays on one line and a failing logger cannot
 * break the proxy: ISO control characters and line separators are written as question marks, and
 * runtime exceptions and linkage errors thrown by the delegate are swallowed.
 */
final class SafeLog implements ProxyLog {

    private final ProxyLog delegate;

    private SafeLog(ProxyLog delegate) {
        this.delegate = delegate;
    }

    static ProxyLog wrap(ProxyLog log) {
        return log instanceof SafeLog ? log : new SafeLog(log);
    }

    @Override
    public boolean enabled(int level) {
        try {
            return delegate.enabled(level);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @Override
    public void log(int level, String message) {
        try {
            delegate.log(level, oneLine(message));
        } catch (RuntimeException | LinkageError e) {
            // A failing logger is ignored; other errors still propagate.
        }
    }

    @Override
    public void log(int level, String message, Throwable error) {
        try {
            delegate.log(level, oneLine(message), error);
        } catch (RuntimeException | LinkageError e) {
        }
    }

    /*
     * Replaces every line-breaking character with '?', copying the text only once one is found.
     */
    static String oneLine(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder safe = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (breaksLine(c)) {
                if (safe == null) {
                    safe = new StringBuilder(text.length());
                    safe.append(text, 0, i);
                }
                safe.append('?');
            } else if (safe != null) {
                safe.append(c);
            }
        }

        // No copy when nothing needed replacing.
        return safe == null ? text : safe.toString();
    }

    private static boolean breaksLine(char c) {
        return Character.isISOControl(c) || c == '\u2028' || c == '\u2029';
    }
}
