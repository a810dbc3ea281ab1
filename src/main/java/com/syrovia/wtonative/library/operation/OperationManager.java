package com.syrovia.wtonative.library.operation;

import com.syrovia.wtonative.signal.collection.SignalingArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Lists the operations that are running. An operation adds itself when it starts (or resumes)
 * and removes itself when it ends for good.
 */
@Singleton
public class OperationManager {

    private final SignalingArrayList<Operation<?>> _currentOperations = new SignalingArrayList<Operation<?>>();

    @Inject
    public OperationManager() {
    }

    public SignalingArrayList<Operation<?>> getCurrentOperations() {
        return _currentOperations;
    }

    void add(Operation<?> operation) {
        synchronized (_currentOperations) {
            if (!_currentOperations.contains(operation)) {
                _currentOperations.add(operation);
            }
        }
    }

    void remove(Operation<?> operation) {
        synchronized (_currentOperations) {
            _currentOperations.remove(operation);
        }
    }
}
