package com.branevik.utils.mail.internet;

import com.branevik.utils.mail.Address;
import com.branevik.utils.mail.Session;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * an RFC 822 address: {@code user@host}, optionally with a
 * personal name, or a group {@code name: member, member;}.
 */
public class InternetAddress extends Address implements Cloneable {
    private static final long serialVersionUID = 1L;

    protected String address;
    /** The personal name, decoded; null while only the encoded form is known. */
    protected String personal;
    /** The personal name as it stands in the header (RFC 2047 words kept). */
    protected String encodedPersonal;

    public InternetAddress() {
    }

    public InternetAddress(String address) throws AddressException {
        InternetAddress[] a = parse(address);
        if (a.length != 1)
            throw new AddressException("Illegal address", address);
        this.address = a[0].address;
        this.personal = a[0].personal;
        this.encodedPersonal = a[0].encodedPersonal;
    }

    public InternetAddress(String address, String personal) {
        this.address = address;
        this.personal = personal;
    }

    @Override
    public String getType() {
        return "rfc822";
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPersonal() {
        if (personal == null && encodedPersonal != null) {
            try {
                personal = MimeUtility.decodeText(encodedPersonal);
            } catch (UnsupportedEncodingException e) {
                return encodedPersonal;
            }
        }
        return personal;
    }

    public void setPersonal(String name) {
        this.personal = name;
        this.encodedPersonal = null;
    }

    /** Whether this is a group address: "name: members;". */
    public boolean isGroup() {
        return address != null && address.endsWith(";") && address.indexOf(':') > 0;
    }

    /** The members of a group address, or null when this is not one. */
    public InternetAddress[] getGroup(boolean strict) throws AddressException {
        if (!isGroup())
            return null;
        String list = address.substring(address.indexOf(':') + 1, address.length() - 1);
        return list.trim().isEmpty() ? new InternetAddress[0] : parse(list, strict);
    }

    /** The address of the local user: mail.from, else user@host from mail.user and mail.host or the machine. */
    public static InternetAddress getLocalAddress(Session session) {
        try {
            String from = session == null ? null : session.getProperty("mail.from");
            if (from != null)
                return new InternetAddress(from);
            String user = session == null ? null : session.getProperty("mail.user");
            if (user == null)
                user = System.getProperty("user.name");
            String host = session == null ? null : session.getProperty("mail.host");
            if (host == null)
                host = InetAddress.getLocalHost().getCanonicalHostName();
            if (user == null || host == null)
                return null;
            return new InternetAddress(user + "@" + host);
        } catch (AddressException | UnknownHostException | SecurityException e) {
            return null;
        }
    }

    public static InternetAddress[] parse(String list) throws AddressException {
        return parse(list, true);
    }

    /**
     * Parses a comma separated list. Commas inside quotes, angle brackets,
     * comments or a group do not separate. With strict, an address without
     * '@' or with spaces is refused.
     */
    public static InternetAddress[] parse(String list, boolean strict) throws AddressException {
        List<InternetAddress> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false, angle = false, group = false;
        int comment = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (quoted) {
                if (c == '\\' && i + 1 < list.length()) {
                    b.append(c).append(list.charAt(++i));
                    continue;
                }
                if (c == '"')
                    quoted = false;
            } else if (comment > 0) {
                if (c == '(')
                    comment++;
                else if (c == ')')
                    comment--;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '(') {
                comment++;
            } else if (c == '<') {
                angle = true;
            } else if (c == '>') {
                angle = false;
            } else if (c == ':' && !angle) {
                group = true;
            } else if (c == ';' && group) {
                group = false;
            } else if (c == ',' && !angle && !group) {
                one(b.toString(), strict, out);
                b.setLength(0);
                continue;
            }
            b.append(c);
        }
        if (quoted || angle || comment > 0)
            throw new AddressException("Missing closing character", list);
        one(b.toString(), strict, out);
        return out.toArray(new InternetAddress[0]);
    }

    private static void one(String s, boolean strict, List<InternetAddress> out) throws AddressException {
        s = s.trim();
        if (s.isEmpty())
            return;
        InternetAddress a = new InternetAddress();
        int lt = s.lastIndexOf('<');
        if (s.indexOf(':') > 0 && s.endsWith(";") && lt < 0) {
            a.address = s; // a group, kept whole
            out.add(a);
            return;
        }
        String name = null;
        String addr;
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            if (gt < 0)
                throw new AddressException("Missing '>'", s);
            addr = s.substring(lt + 1, gt).trim();
            name = s.substring(0, lt).trim();
        } else {
            addr = stripComments(s).trim();
            int open = s.indexOf('(');
            int close = s.lastIndexOf(')');
            if (open >= 0 && close > open)
                name = s.substring(open + 1, close).trim();
        }
        if (addr.startsWith("@") && addr.indexOf(':') > 0)
            addr = addr.substring(addr.indexOf(':') + 1); // a source route
        if (strict) {
            if (addr.isEmpty())
                throw new AddressException("Empty address", s);
            if (addr.indexOf(' ') >= 0 || addr.indexOf('\t') >= 0)
                throw new AddressException("Illegal whitespace in address", s);
            int at = addr.lastIndexOf('@');
            if (at == 0 || at == addr.length() - 1)
                throw new AddressException("Missing local name or domain", s);
        }
        a.address = addr;
        if (name != null && !name.isEmpty()) {
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
                name = name.substring(1, name.length() - 1).replaceAll("\\\\(.)", "$1");
            a.encodedPersonal = name;
        }
        out.add(a);
    }

    private static String stripComments(String s) {
        StringBuilder b = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(')
                depth++;
            else if (c == ')' && depth > 0)
                depth--;
            else if (depth == 0)
                b.append(c);
        }
        return b.toString();
    }

    /** The address with its personal name, the name quoted when needed. */
    @Override
    public String toString() {
        String a = address == null ? "" : address;
        String p = encodedPersonal != null ? encodedPersonal : personal;
        if (p == null || p.isEmpty())
            return a;
        if (!p.matches("[A-Za-z0-9 !#$%&'*+/=?^_`{|}~.-]*") && !p.startsWith("=?"))
            p = '"' + p.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        return p + " <" + a + ">";
    }

    /** The addresses as a comma separated list. */
    public static String toString(com.branevik.utils.mail.Address[] addresses) {
        if (addresses == null || addresses.length == 0)
            return null;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0)
                b.append(", ");
            b.append(addresses[i]);
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InternetAddress && address != null
                && address.equalsIgnoreCase(((InternetAddress) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.toLowerCase(java.util.Locale.ENGLISH).hashCode();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
