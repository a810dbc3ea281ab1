package com.syrovia.wtonative.library.operation;

/**
 * The states of an {@link Operation}. INITIALIZED until started; PAUSED and SUSPENDED wait for a
 * resume; COMPLETED and CANCELLED are final, and so is FAILED once the failure is terminal.
 */
public enum OperationState {
    INITIALIZED,
    ACTIVE,
    PAUSED,
    SUSPENDED,
    COMPLETED,
    CANCELLED,
    FAILED
}
