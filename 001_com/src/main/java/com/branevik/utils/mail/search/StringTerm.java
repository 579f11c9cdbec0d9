package com.branevik.utils.mail.search;

/** a term that looks for a pattern inside a string, ignoring case unless told. */
public abstract class StringTerm extends SearchTerm {
    private static final long serialVersionUID = 1L;
    protected String pattern;
    protected boolean ignoreCase;

    protected StringTerm(String pattern) {
        this(pattern, true);
    }

    protected StringTerm(String pattern, boolean ignoreCase) {
        this.pattern = pattern;
        this.ignoreCase = ignoreCase;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean getIgnoreCase() {
        return ignoreCase;
    }

    protected boolean match(String s) {
        if (s == null)
            return false;
        int len = s.length() - pattern.length();
        for (int i = 0; i <= len; i++)
            if (s.regionMatches(ignoreCase, i, pattern, 0, pattern.length()))
                return true;
        return false;
    }
}
