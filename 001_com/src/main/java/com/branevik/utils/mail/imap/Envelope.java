/*
 * Turns an IMAP ENVELOPE value into an Envelope with date, subject, six address lists, in-reply-to
 * and message-id. parse reads ten fixed positions and passes each address position to addresses.
 * That method reads each ADDRESS entry with parts and builds IMAPAddress objects with address,
 * folding group syntax into a single group address.
 */
package com.branevik.utils.mail.imap;

import com.branevik.utils.mail.internet.AddressException;
import com.branevik.utils.mail.internet.InternetAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The IMAP ENVELOPE structure. */
final class Envelope {
    String date;
    String subject;
    InternetAddress[] from;
    InternetAddress[] sender;
    InternetAddress[] replyTo;
    InternetAddress[] to;
    InternetAddress[] cc;
    InternetAddress[] bcc;
    String inReplyTo;
    String messageId;

    /** Parse an ENVELOPE list. */
    static Envelope parse(Object value, Response r) throws IOException {
        // A value that is not a list, or a list with fewer than ten elements, fails with an
        // IOException naming the response; elements past the tenth are ignored.
        if (!(value instanceof List<?> l))
            throw new IOException("ENVELOPE is not a list: " + r);
        if (l.size() < 10)
            throw new IOException("ENVELOPE too short: " + r);
        Envelope e = new Envelope();
        e.date = r.string(l.get(0));
        e.subject = r.string(l.get(1));
        e.from = addresses(l.get(2), r);
        e.sender = addresses(l.get(3), r);
        e.replyTo = addresses(l.get(4), r);
        e.to = addresses(l.get(5), r);
        e.cc = addresses(l.get(6), r);
        e.bcc = addresses(l.get(7), r);
        e.inReplyTo = r.string(l.get(8));
        e.messageId = r.string(l.get(9));
        return e;
    }

    /** A list of ADDRESS structures (or NIL). */
    private static InternetAddress[] addresses(Object value, Response r) throws IOException {
        // A value that is not a list, or an empty list, yields null rather than an empty array, so
        // callers must check for null.
        if (!(value instanceof List<?> l))
            return null;
        if (l.isEmpty())
            return null;
        List<InternetAddress> out = new ArrayList<>();
        for (int x = 0; x < l.size(); ) {
            // Entries that are not lists of at least four elements are skipped.
            String[] a = parts(l.get(x++), r);
            if (a == null)
                continue;
            // A mailbox with a null host marks the start of a group, and a[2] holds the group
            // name.
            if (a[2] != null && a[3] == null) {
                // start of a group list; members run until the NIL,NIL end marker
                StringBuilder sb = new StringBuilder();
                while (x < l.size()) {
                    String[] m = parts(l.get(x++), r);
                    if (m == null)
                        continue;
                    // Null mailbox and null host end the group; if the list runs out first, the
                    // group closes with the members read so far.
                    if (m[2] == null && m[3] == null)
                        break;
                    if (sb.length() > 0)
                        sb.append(',');
                    sb.append(address(m).toString());
                }
                IMAPAddress g = new IMAPAddress();
                // For example, name "team" with members alice@a and bob@b gives "team:", then both
                // members' toString forms joined by a comma, then ";".
                g.setAddress(a[2] + ":" + sb + ";");
                g.group = true;
                out.add(g);
            } else if (a[2] != null || a[3] != null) {
                out.add(address(a));
            }
        }
        return out.toArray(new InternetAddress[0]);
    }

    /** Elements name, route (adl), mailbox and host of one ADDRESS; NIL's are null. */
    private static String[] parts(Object value, Response r) throws IOException {
        if (!(value instanceof List<?> l))
            return null;
        if (l.size() < 4)
            return null;
        return new String[]{r.string(l.get(0)), r.string(l.get(1)), r.string(l.get(2)),
                r.string(l.get(3))};
    }

    /** An InternetAddress from decoded mailbox and host elements. */
    private static IMAPAddress address(String[] a) {
        IMAPAddress ia = new IMAPAddress();
        String mailbox = a[2];
        String host = a[3];
        // Mailbox "bob" with host "" gives "bob"; a null mailbox with host "h" gives "h"; if both
        // are missing, the address is empty.
        if (mailbox == null || mailbox.length() == 0)
            ia.setAddress(host == null ? "" : host);
        else if (host == null || host.length() == 0)
            ia.setAddress(mailbox);
        else
            ia.setAddress(mailbox + "@" + host);
        // The personal name is kept in its encoded form, and the decoded personal field is
        // cleared.
        ia.setEncodedPersonal(a[0]);
        return ia;
    }

    /** InternetAddress subclass whose personal name is already encoded. */
    static final class IMAPAddress extends InternetAddress {

        private static final long serialVersionUID = 1L;
        boolean group = false;

        void setEncodedPersonal(String name) {
            this.encodedPersonal = name;
            this.personal = null;
        }

        @Override
        public boolean isGroup() {
            return group;
        }

        @Override
        public InternetAddress[] getGroup(boolean strict) throws AddressException {
            // Only group addresses go on to the superclass group parsing; plain addresses return
            // null.
            return group ? super.getGroup(strict) : null;
        }
    }
}
