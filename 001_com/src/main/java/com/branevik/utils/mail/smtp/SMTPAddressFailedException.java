package com.branevik.utils.mail.smtp;

import com.branevik.utils.mail.SendFailedException;
import com.branevik.utils.mail.internet.InternetAddress;

/** the server refused one recipient address; it keeps the command and the server's answer. */
public class SMTPAddressFailedException extends SendFailedException {
    private static final long serialVersionUID = 1L;
    protected InternetAddress addr;
    protected String cmd;
    protected int rc;

    public SMTPAddressFailedException(InternetAddress addr, String cmd, int rc, String err) {
        super(err);
        this.addr = addr;
        this.cmd = cmd;
        this.rc = rc;
    }

    public InternetAddress getAddress() {
        return addr;
    }

    public String getCommand() {
        return cmd;
    }

    public int getReturnCode() {
        return rc;
    }
}
