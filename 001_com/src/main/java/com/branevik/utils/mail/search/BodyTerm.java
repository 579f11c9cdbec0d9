package com.branevik.utils.mail.search;

import com.branevik.utils.mail.BodyPart;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.Multipart;

/** looks for the pattern in the text parts of the message. */
public final class BodyTerm extends StringTerm {
    private static final long serialVersionUID = 1L;

    public BodyTerm(String pattern) {
        super(pattern);
    }

    @Override
    public boolean match(Message msg) {
        try {
            return matchContent(msg.isMimeType("text/*") ? msg.getContent() : msg.isMimeType("multipart/*") ? msg.getContent() : null);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean matchContent(Object c) throws Exception {
        if (c instanceof String)
            return super.match((String) c);
        if (c instanceof Multipart) {
            Multipart mp = (Multipart) c;
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart p = mp.getBodyPart(i);
                if ((p.isMimeType("text/*") || p.isMimeType("multipart/*")) && matchContent(p.getContent()))
                    return true;
            }
        }
        return false;
    }
}
