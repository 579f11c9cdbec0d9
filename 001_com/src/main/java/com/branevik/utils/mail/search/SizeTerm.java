package com.branevik.utils.mail.search;

import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;

/** compares the message size. */
public final class SizeTerm extends ComparisonTerm {
    private static final long serialVersionUID = 1L;
    private final int number;

    public SizeTerm(int comparison, int size) {
        this.comparison = comparison;
        this.number = size;
    }

    public int getComparison() {
        return comparison;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public boolean match(Message msg) {
        try {
            int size = msg.getSize();
            return size != -1 && compare(size, number);
        } catch (MessagingException | RuntimeException e) {
            return false;
        }
    }
}
