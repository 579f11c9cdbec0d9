package com.branevik.utils.mail.search;

import com.branevik.utils.mail.Flags;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;

/** matches when all the flags are set (or, with set false, all are clear). */
public final class FlagTerm extends SearchTerm {
    private static final long serialVersionUID = 1L;
    private final boolean set;
    private final transient Flags flags;

    public FlagTerm(Flags flags, boolean set) {
        this.flags = flags;
        this.set = set;
    }

    public Flags getFlags() {
        return (Flags) flags.clone();
    }

    public boolean getTestSet() {
        return set;
    }

    @Override
    public boolean match(Message msg) {
        try {
            Flags f = msg.getFlags();
            if (set)
                return f.contains(flags);
            for (Flags.Flag s : flags.getSystemFlags())
                if (f.contains(s))
                    return false;
            for (String u : flags.getUserFlags())
                if (f.contains(u))
                    return false;
            return true;
        } catch (MessagingException | RuntimeException e) {
            return false;
        }
    }
}
