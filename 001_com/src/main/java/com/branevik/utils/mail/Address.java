package com.branevik.utils.mail;

import java.io.Serializable;

/** the address of a message's sender or recipient. */
public abstract class Address implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The type of this address, "rfc822" for an InternetAddress. */
    public abstract String getType();

    @Override
    public abstract String toString();
}
