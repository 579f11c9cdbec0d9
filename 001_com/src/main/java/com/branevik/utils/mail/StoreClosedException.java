package com.branevik.utils.mail;

/** thrown when a method is called on a store whose connection is gone. */
public class StoreClosedException extends MessagingException {
    private static final long serialVersionUID = 1L;

    private final transient Store store;

    public StoreClosedException(Store store, String message) {
        super(message);
        this.store = store;
    }

    public Store getStore() {
        return store;
    }
}
