package com.syrovia.wtonative.signal;

/**
 * A source of events of type T. Handlers run synchronously on the thread that dispatches.
 */
public interface Signal<T> {

    interface Handler<T> {
        void onDispatch(T payload);
    }

    /**
     * Adds a handler that runs on every dispatch until it is removed. Adding a handler twice has
     * no effect.
     */
    void add(Handler<T> handler);

    /**
     * Adds a handler that runs on the next dispatch only.
     */
    void addOnce(Handler<T> handler);

    /**
     * Removes a handler. A handler may remove itself, or another one, while a dispatch runs.
     */
    void remove(Handler<T> handler);
}
