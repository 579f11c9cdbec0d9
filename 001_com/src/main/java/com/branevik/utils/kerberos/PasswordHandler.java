/*
 * Answers JAAS callbacks with a fixed principal name and a private copy of the password, failing
 * with UnsupportedCallbackException on any other callback type or when the needed value is absent.
 */
package com.branevik.utils.kerberos;

/**
 * Supplies a principal and a password to a JAAS login.
 */
public final class PasswordHandler implements javax.security.auth.callback.CallbackHandler {

    private final String name;
    private final char[] password;

    public PasswordHandler(String name, char[] password) {
        this.name = name;
        // Cloned so that a caller clearing or reusing its array afterwards does not change what
        // this handler supplies.
        this.password = password == null ? new char[0] : password.clone();
    }

    @Override
    public void handle(javax.security.auth.callback.Callback[] callbacks)
            throws java.io.IOException, javax.security.auth.callback.UnsupportedCallbackException {
        for (javax.security.auth.callback.Callback callback : callbacks) {
            if (callback instanceof javax.security.auth.callback.NameCallback) {
                if (name == null)
                    throw new javax.security.auth.callback.UnsupportedCallbackException(callback, "no Kerberos principal");
                ((javax.security.auth.callback.NameCallback) callback).setName(name);
            } else if (callback instanceof javax.security.auth.callback.PasswordCallback) {
                // A null password was stored as an empty array, so both null and empty count as no
                // password.
                if (password.length == 0)
                    throw new javax.security.auth.callback.UnsupportedCallbackException(callback, "no password");
                ((javax.security.auth.callback.PasswordCallback) callback).setPassword(password);
            } else {
                // Throwing ends the loop, though callbacks earlier in the array have already been
                // filled.
                throw new javax.security.auth.callback.UnsupportedCallbackException(callback, "Unknown Callback");
            }
        }
    }
}
