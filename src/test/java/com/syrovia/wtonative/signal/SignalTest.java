/*
 * Checks the order in which a signal runs its handlers. A handler added with addOnce runs on the
 * next dispatch only. A handler removed during a dispatch, whether by itself or by another
 * handler, does not run after its removal, in that dispatch or in later ones.
 */
package com.syrovia.wtonative.signal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SignalTest {
    private final SignalFactory.SignalImpl<String> _signal = new SignalFactory().createSignal();
    private final List<String> _calls = new ArrayList<String>();

    /**
     * Each handler records its name and the payload in _calls, so the list shows which handlers
     * ran and in what order.
     */
    private Signal.Handler<String> recorder(final String name) {
        return new Signal.Handler<String>() {
            @Override
            public void onDispatch(String payload) {
                _calls.add(name + ":" + payload);
            }
        };
    }

    @Test
    public void addOnceHandlerRunsOnlyOnTheNextDispatch() {
        _signal.addOnce(recorder("once"));
        _signal.add(recorder("always"));

        _signal.dispatch("a");
        _signal.dispatch("b");

        // Handlers run in the order they were added.
        assertEquals("[once:a, always:a, always:b]", _calls.toString());
    }

    @Test
    public void handlersMayRemoveThemselvesAndOthersDuringDispatch() {
        final Signal.Handler<String> later = recorder("later");
        _signal.add(new Signal.Handler<String>() {
            @Override
            public void onDispatch(String payload) {
                _calls.add("first:" + payload);
                _signal.remove(this);
                _signal.remove(later);
            }
        });
        _signal.add(later);
        _signal.add(recorder("last"));

        _signal.dispatch("a");
        _signal.dispatch("b");

        // "later" was removed before its turn, so it never runs; "last" still runs.
        assertEquals("[first:a, last:a, last:b]", _calls.toString());
    }
}
