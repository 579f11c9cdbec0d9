package com.branevik.utils.mail.search;

import com.branevik.utils.mail.Message;

import java.io.Serializable;

/** a search criterion; {@link #match(Message)} tests one message on this side. */
public abstract class SearchTerm implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean match(Message msg);
}
