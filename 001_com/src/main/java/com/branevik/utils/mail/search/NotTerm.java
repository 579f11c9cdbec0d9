package com.branevik.utils.mail.search;

import com.branevik.utils.mail.Message;

/** matches when its term does not. */
public final class NotTerm extends SearchTerm {
    private static final long serialVersionUID = 1L;
    private final SearchTerm term;

    public NotTerm(SearchTerm t) {
        term = t;
    }

    public SearchTerm getTerm() {
        return term;
    }

    @Override
    public boolean match(Message msg) {
        return !term.match(msg);
    }
}
