package com.branevik.utils.mail.search;

import com.branevik.utils.mail.Message;

/** matches when any of its terms matches. */
public final class OrTerm extends SearchTerm {
    private static final long serialVersionUID = 1L;
    private final SearchTerm[] terms;

    public OrTerm(SearchTerm t1, SearchTerm t2) {
        terms = new SearchTerm[] { t1, t2 };
    }

    public OrTerm(SearchTerm[] t) {
        terms = t.clone();
    }

    public SearchTerm[] getTerms() {
        return terms.clone();
    }

    @Override
    public boolean match(Message msg) {
        for (SearchTerm t : terms)
            if (t.match(msg))
                return true;
        return false;
    }
}
