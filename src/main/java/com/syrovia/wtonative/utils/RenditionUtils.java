package com.syrovia.wtonative.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected into the library view model, which calls none of its members, so it only has to be
 * injectable.
 */
@Singleton
public class RenditionUtils {
    @Inject
    public RenditionUtils() {
    }
}
