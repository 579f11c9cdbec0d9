package com.branevik.utils.syslog;

import java.util.Locale;

/**
 * Syslog facilities (RFC 5424, 6.2.1); {@link #code} goes into the PRI value.
 */
public enum SyslogFacility {
    KERN(0), USER(1), MAIL(2), DAEMON(3), AUTH(4), SYSLOG(5), LPR(6), NEWS(7), UUCP(8), CRON(9),
    AUTHPRIV(10), FTP(11), NTP(12), AUDIT(13), ALERT(14), CLOCK(15),
    LOCAL0(16), LOCAL1(17), LOCAL2(18), LOCAL3(19), LOCAL4(20), LOCAL5(21), LOCAL6(22), LOCAL7(23);

    final int code;

    SyslogFacility(int code) {
        this.code = code;
    }

    /**
     * @param name a facility name such as "local0" or "user", or its number
     * @return the facility, or null when the name is not known
     */
    public static SyslogFacility parse(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim().toUpperCase(Locale.ROOT);
        for (SyslogFacility f : values()) {
            if (f.name().equals(n) || String.valueOf(f.code).equals(n)) {
                return f;
            }
        }
        return null;
    }
}
