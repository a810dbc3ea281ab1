/*
 * A checked exception from EntitlementService.getEntitlements that carries a status message, or
 * the network or JSON failure as its cause.
 */
package com.syrovia.wtonative.entitlement.exceptions;

/**
 * The user's entitlements could not be retrieved.
 */
public class EntitlementException extends Exception {
    private static final long serialVersionUID = 1L;

    public EntitlementException(String message) {
        super(message);
    }

    public EntitlementException(String message, Throwable cause) {
        super(message, cause);
    }
}
