package com.branevik.utils.mail.internet;

/** an address that is not a valid RFC 822 address. */
public class AddressException extends ParseException {
    private static final long serialVersionUID = 1L;

    protected String ref;
    protected int pos = -1;

    public AddressException(String s) {
        super(s);
    }

    public AddressException(String s, String ref) {
        super(s);
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }

    @Override
    public String toString() {
        String s = super.toString();
        return ref == null ? s : s + " in string ``" + ref + "''";
    }
}
