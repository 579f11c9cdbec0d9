package com.branevik.utils.syslog;

/**
 * Syslog severities (RFC 5424, 6.2.1); {@link #code} goes into the PRI value.
 */
public enum SyslogSeverity {
    EMERGENCY(0), ALERT(1), CRITICAL(2), ERROR(3), WARNING(4), NOTICE(5), INFO(6), DEBUG(7);

    final int code;

    SyslogSeverity(int code) {
        this.code = code;
    }
}
