package com.branevik.utils.mail.search;

import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;

import java.util.Date;

/** compares the sent date. */
public final class SentDateTerm extends ComparisonTerm {
    private static final long serialVersionUID = 1L;
    private final Date date;

    public SentDateTerm(int comparison, Date date) {
        this.comparison = comparison;
        this.date = date;
    }

    public int getComparison() {
        return comparison;
    }

    public Date getDate() {
        return new Date(date.getTime());
    }

    @Override
    public boolean match(Message msg) {
        try {
            Date d = msg.getSentDate();
            return d != null && compare(d.getTime(), date.getTime());
        } catch (MessagingException | RuntimeException e) {
            return false;
        }
    }
}
