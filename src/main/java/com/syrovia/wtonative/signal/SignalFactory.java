package com.syrovia.wtonative.signal;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    /**
     * A signal that its owner dispatches. Thread-safe; a dispatch works on a snapshot of the
     * handlers, and a handler removed during the dispatch is skipped if it has not run yet.
     */
    public static class SignalImpl<T> implements Signal<T> {
        private final CopyOnWriteArrayList<Entry<T>> _entries = new CopyOnWriteArrayList<Entry<T>>();

        @Override
        public void add(Handler<T> handler) {
            addEntry(handler, false);
        }

        @Override
        public void addOnce(Handler<T> handler) {
            addEntry(handler, true);
        }

        @Override
        public synchronized void remove(Handler<T> handler) {
            for (Entry<T> entry : _entries) {
                if (entry.handler == handler) {
                    _entries.remove(entry);
                }
            }
        }

        public void dispatch(T payload) {
            for (Entry<T> entry : _entries) {
                // A once handler is removed before it runs; remove() failing means another
                // dispatch or a remove() took it first.
                boolean stillAdded = entry.once ? _entries.remove(entry) : _entries.contains(entry);
                if (stillAdded) {
                    entry.handler.onDispatch(payload);
                }
            }
        }

        private synchronized void addEntry(Handler<T> handler, boolean once) {
            for (Entry<T> entry : _entries) {
                if (entry.handler == handler) {
                    return;
                }
            }
            _entries.add(new Entry<T>(handler, once));
        }

        private static final class Entry<T> {
            final Handler<T> handler;
            final boolean once;

            Entry(Handler<T> handler, boolean once) {
                this.handler = handler;
                this.once = once;
            }
        }
    }
}
