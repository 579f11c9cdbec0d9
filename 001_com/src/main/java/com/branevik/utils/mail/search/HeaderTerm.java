package com.branevik.utils.mail.search;

import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;

/** looks for the pattern in the values of one header. */
public final class HeaderTerm extends StringTerm {
    private static final long serialVersionUID = 1L;
    private final String headerName;

    public HeaderTerm(String headerName, String pattern) {
        super(pattern);
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }

    @Override
    public boolean match(Message msg) {
        try {
            String[] v = msg.getHeader(headerName);
            if (v != null)
                for (String s : v)
                    if (super.match(s))
                        return true;
            return false;
        } catch (MessagingException | RuntimeException e) {
            return false;
        }
    }
}
