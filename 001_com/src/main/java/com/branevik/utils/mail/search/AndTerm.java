package com.branevik.utils.mail.search;

import com.branevik.utils.mail.Message;

/** matches when all its terms match. */
public final class AndTerm extends SearchTerm {
    private static final long serialVersionUID = 1L;
    private final SearchTerm[] terms;

    public AndTerm(SearchTerm t1, SearchTerm t2) {
        terms = new SearchTerm[] { t1, t2 };
    }

    public AndTerm(SearchTerm[] t) {
        terms = t.clone();
    }

    public SearchTerm[] getTerms() {
        return terms.clone();
    }

    @Override
    public boolean match(Message msg) {
        for (SearchTerm t : terms)
            if (!t.match(msg))
                return false;
        return true;
    }
}
