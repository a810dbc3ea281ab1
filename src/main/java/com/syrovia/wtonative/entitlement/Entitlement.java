package com.syrovia.wtonative.entitlement;

/**
 * One entitlement of the signed-in user, as the entitlement service reports it.
 */
public class Entitlement {
    public String productId;
    public String type;
    public String subscriberId;
    public String subscriberType;
}
