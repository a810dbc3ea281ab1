/*
 * Extends ArrayList so that each insert through add or addAll dispatches the inserted elements,
 * once they are in the list, to the handlers of a lazily created signal. Only inserts are
 * signalled; removals and set are not. The signal comes from a statically injected factory, which
 * must be injected before getAddSignal is first called.
 */
package com.syrovia.wtonative.signal.collection;

import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * An ArrayList whose add signal dispatches the list of elements each add call put in.
 */
public class SignalingArrayList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    @Inject static SignalFactory _signalFactory;

    /**
     * Transient, so a deserialized list has no signal until getAddSignal is called again.
     */
    private transient SignalFactory.SignalImpl<List<E>> _addSignal;

    public SignalingArrayList() {
        super();
    }

    /**
     * The signal is created when first asked for; until then nobody listens and adds dispatch
     * nothing.
     */
    public synchronized Signal<List<E>> getAddSignal() {
        if (_addSignal == null) {
            _addSignal = _signalFactory.createSignal();
        }
        return _addSignal;
    }

    @Override
    public boolean add(E element) {
        boolean added = super.add(element);
        // Dispatches after the insert, so handlers already see the element in the list.
        dispatchAdded(Collections.singletonList(element));
        return added;
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);
        dispatchAdded(Collections.singletonList(element));
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        // The copy is taken first so that handlers get exactly what was inserted, even if the
        // source collection changes later.
        List<E> added = new ArrayList<E>(collection);
        boolean changed = super.addAll(added);
        // Adding an empty collection returns false and dispatches nothing.
        if (changed) {
            dispatchAdded(added);
        }
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        List<E> added = new ArrayList<E>(collection);
        boolean changed = super.addAll(index, added);
        if (changed) {
            dispatchAdded(added);
        }
        return changed;
    }

    private void dispatchAdded(List<E> added) {
        SignalFactory.SignalImpl<List<E>> signal;
        // The signal is read under the lock but dispatched outside it, so handlers do not run
        // while holding the list's monitor.
        synchronized (this) {
            signal = _addSignal;
        }
        if (signal != null) {
            signal.dispatch(added);
        }
    }
}
