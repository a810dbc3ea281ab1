package com.syrovia.wtonative.library.operation.exceptions;

/**
 * Thrown when an operation that needs the network starts while the device is offline.
 */
public class NetworkUnavailableException extends OperationException {
    private static final long serialVersionUID = 1L;

    public NetworkUnavailableException() {
        super("The network is unavailable");
    }
}
