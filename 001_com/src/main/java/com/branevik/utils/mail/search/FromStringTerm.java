package com.branevik.utils.mail.search;

import com.branevik.utils.mail.Address;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;

/** looks for the pattern in the From addresses. */
public final class FromStringTerm extends StringTerm {
    private static final long serialVersionUID = 1L;

    public FromStringTerm(String pattern) {
        super(pattern);
    }

    @Override
    public boolean match(Message msg) {
        try {
            Address[] a = msg.getFrom();
            if (a != null)
                for (Address x : a)
                    if (super.match(x.toString()))
                        return true;
            return false;
        } catch (MessagingException | RuntimeException e) {
            return false;
        }
    }
}
