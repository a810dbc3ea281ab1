package com.syrovia.wtonative.persistence;

/**
 * An object that finishes its set-up after it was built and its members were injected, such as an
 * operation restored from the database.
 */
public interface PostConstruct {
    void postConstruct();
}
