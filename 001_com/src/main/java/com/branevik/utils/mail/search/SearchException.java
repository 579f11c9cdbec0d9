package com.branevik.utils.mail.search;

import com.branevik.utils.mail.MessagingException;

/** a search a provider cannot run. */
public class SearchException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public SearchException() {
        super();
    }

    public SearchException(String s) {
        super(s);
    }
}
