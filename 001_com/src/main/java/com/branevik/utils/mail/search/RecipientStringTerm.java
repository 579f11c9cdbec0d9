package com.branevik.utils.mail.search;

import com.branevik.utils.mail.Address;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;

/** looks for the pattern in the recipients of one type. */
public final class RecipientStringTerm extends StringTerm {
    private static final long serialVersionUID = 1L;
    private final Message.RecipientType type;

    public RecipientStringTerm(Message.RecipientType type, String pattern) {
        super(pattern);
        this.type = type;
    }

    public Message.RecipientType getRecipientType() {
        return type;
    }

    @Override
    public boolean match(Message msg) {
        try {
            Address[] a = msg.getRecipients(type);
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
