package com.branevik.utils.mail;

/** one header: its name and its (unfolded on demand) value. */
public class Header {
    protected String name;
    protected String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
