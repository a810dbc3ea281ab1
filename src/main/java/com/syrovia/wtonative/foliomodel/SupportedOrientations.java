package com.syrovia.wtonative.foliomodel;

/**
 * The orientations a folio may be shown in.
 */
public enum SupportedOrientations {
    NONE,
    PORTRAIT_ONLY,
    LANDSCAPE_ONLY,
    BOTH
}
