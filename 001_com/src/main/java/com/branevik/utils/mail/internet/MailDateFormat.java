package com.branevik.utils.mail.internet;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * formats and parses RFC 822 / RFC 5322 dates, such as
 * {@code Tue, 1 Dec 2026 10:20:30 +0100 (CET)}. Parsing is lenient: the day
 * name, the seconds and comments are optional, two-digit years and the
 * obsolete zone names are understood.
 */
public class MailDateFormat extends SimpleDateFormat {
    private static final long serialVersionUID = 1L;
    private static final String[] MONTHS = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct",
            "nov", "dec" };

    public MailDateFormat() {
        super("EEE, d MMM yyyy HH:mm:ss Z (z)", Locale.US);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return super.format(date, toAppendTo, fieldPosition);
    }

    @Override
    public Date parse(String text, ParsePosition pos) {
        String s = text.substring(pos.getIndex()).replaceAll("\\([^)]*\\)", " ").trim();
        int comma = s.indexOf(',');
        if (comma >= 0 && comma < 10)
            s = s.substring(comma + 1).trim();
        String[] f = s.split("[\\s]+");
        try {
            int i = 0;
            if (f.length > 0 && f[0].matches("[A-Za-z]{3,}") && month(f[0]) < 0)
                i++; // a day name without its comma
            int day = Integer.parseInt(f[i++]);
            int month = month(f[i++]);
            int year = Integer.parseInt(f[i++]);
            if (month < 0)
                throw new NumberFormatException();
            if (year < 50 && f[i - 1].length() <= 2)
                year += 2000;
            else if (year < 1000)
                year += 1900;
            String[] t = f[i++].split(":");
            int hour = Integer.parseInt(t[0]);
            int min = Integer.parseInt(t[1]);
            int sec = t.length > 2 ? Integer.parseInt(t[2]) : 0;
            int offset = i < f.length ? zone(f[i]) : 0;
            Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
            c.clear();
            c.setLenient(false);
            c.set(year, month, day, hour, min, sec);
            pos.setIndex(text.length());
            return new Date(c.getTimeInMillis() - offset * 60000L);
        } catch (RuntimeException e) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }

    private static int month(String s) {
        String m = s.length() >= 3 ? s.substring(0, 3).toLowerCase(Locale.ENGLISH) : s;
        for (int x = 0; x < MONTHS.length; x++)
            if (MONTHS[x].equals(m))
                return x;
        return -1;
    }

    /** The zone's offset from UTC in minutes. */
    private static int zone(String z) {
        if (z.matches("[+-]\\d{4}")) {
            int v = Integer.parseInt(z.substring(1, 3)) * 60 + Integer.parseInt(z.substring(3));
            return z.charAt(0) == '-' ? -v : v;
        }
        switch (z.toUpperCase(Locale.ENGLISH)) {
        case "EDT":
            return -4 * 60;
        case "EST":
        case "CDT":
            return -5 * 60;
        case "CST":
        case "MDT":
            return -6 * 60;
        case "MST":
        case "PDT":
            return -7 * 60;
        case "PST":
            return -8 * 60;
        default:
            return 0; // UT, GMT, Z and unknown zones
        }
    }
}
