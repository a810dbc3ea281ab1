/*
 * Two screen orientations; DeviceUtils maps the device configuration to one of them.
 */
package com.syrovia.wtonative.model;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
