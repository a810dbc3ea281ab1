package com.syrovia.wtonative.content.overlays;

/**
 * Overlay state kept for one activity, so a view rebuilt for the same overlay starts where the
 * previous one was. Views key their entries by article id and overlay id.
 */
public interface IOverlayDataStore {

    Object get(String key);

    void put(String key, Object value);
}
