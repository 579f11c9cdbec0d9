package com.branevik.utils.mail.smtp;

import com.branevik.utils.mail.Address;
import com.branevik.utils.mail.SendFailedException;

/** the server refused the message; it keeps the command and the server's answer. */
public class SMTPSendFailedException extends SendFailedException {
    private static final long serialVersionUID = 1L;
    protected String cmd;
    protected int rc;

    public SMTPSendFailedException(String cmd, int rc, String err, Exception ex, Address[] vs, Address[] vus,
            Address[] inv) {
        super(err, ex, vs, vus, inv);
        this.cmd = cmd;
        this.rc = rc;
    }

    public String getCommand() {
        return cmd;
    }

    public int getReturnCode() {
        return rc;
    }
}
