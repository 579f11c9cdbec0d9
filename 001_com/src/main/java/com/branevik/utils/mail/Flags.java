package com.branevik.utils.mail;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * the flags of a message: the system flags and any user
 * flags (keywords), the latter compared without case.
 */
public class Flags implements Cloneable {
    private int systemFlags;
    private Map<String, String> userFlags = new LinkedHashMap<>();

    /** A system flag. */
    public static final class Flag {
        public static final Flag ANSWERED = new Flag(0x01);
        public static final Flag DELETED = new Flag(0x02);
        public static final Flag DRAFT = new Flag(0x04);
        public static final Flag FLAGGED = new Flag(0x08);
        public static final Flag RECENT = new Flag(0x10);
        public static final Flag SEEN = new Flag(0x20);
        public static final Flag USER = new Flag(0x80000000);

        private final int bit;

        private Flag(int bit) {
            this.bit = bit;
        }
    }

    private static final Flag[] SYSTEM = { Flag.ANSWERED, Flag.DELETED, Flag.DRAFT, Flag.FLAGGED, Flag.RECENT,
            Flag.SEEN, Flag.USER };

    public Flags() {
    }

    public Flags(Flag flag) {
        add(flag);
    }

    public Flags(String flag) {
        add(flag);
    }

    public Flags(Flags flags) {
        add(flags);
    }

    public void add(Flag flag) {
        systemFlags |= flag.bit;
    }

    public void add(String flag) {
        userFlags.put(flag.toLowerCase(Locale.ENGLISH), flag);
    }

    public void add(Flags f) {
        systemFlags |= f.systemFlags;
        userFlags.putAll(f.userFlags);
    }

    public void remove(Flag flag) {
        systemFlags &= ~flag.bit;
    }

    public void remove(String flag) {
        userFlags.remove(flag.toLowerCase(Locale.ENGLISH));
    }

    public void remove(Flags f) {
        systemFlags &= ~f.systemFlags;
        for (String k : f.userFlags.keySet())
            userFlags.remove(k);
    }

    public boolean contains(Flag flag) {
        return (systemFlags & flag.bit) != 0;
    }

    public boolean contains(String flag) {
        return userFlags.containsKey(flag.toLowerCase(Locale.ENGLISH));
    }

    /** Whether every flag of f is set here. */
    public boolean contains(Flags f) {
        if ((f.systemFlags & systemFlags) != f.systemFlags)
            return false;
        return userFlags.keySet().containsAll(f.userFlags.keySet());
    }

    public Flag[] getSystemFlags() {
        List<Flag> l = new ArrayList<>();
        for (Flag f : SYSTEM)
            if (contains(f))
                l.add(f);
        return l.toArray(new Flag[0]);
    }

    public String[] getUserFlags() {
        return userFlags.values().toArray(new String[0]);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Flags))
            return false;
        Flags f = (Flags) o;
        return f.systemFlags == systemFlags && f.userFlags.keySet().equals(userFlags.keySet());
    }

    @Override
    public int hashCode() {
        return systemFlags ^ userFlags.keySet().hashCode();
    }

    @Override
    public Object clone() {
        Flags f = new Flags();
        f.add(this);
        return f;
    }
}
