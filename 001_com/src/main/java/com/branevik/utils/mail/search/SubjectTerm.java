package com.branevik.utils.mail.search;

import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;

/** looks for the pattern in the subject. */
public final class SubjectTerm extends StringTerm {
    private static final long serialVersionUID = 1L;

    public SubjectTerm(String pattern) {
        super(pattern);
    }

    @Override
    public boolean match(Message msg) {
        try {
            return super.match(msg.getSubject());
        } catch (MessagingException | RuntimeException e) {
            return false;
        }
    }
}
