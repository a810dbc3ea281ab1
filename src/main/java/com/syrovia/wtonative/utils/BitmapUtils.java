package com.syrovia.wtonative.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bitmap helpers handed to the button and image-sequence overlay views. The views call none of
 * its members yet, so it only has to be injectable.
 */
@Singleton
public class BitmapUtils {
    @Inject
    public BitmapUtils() {
    }
}
