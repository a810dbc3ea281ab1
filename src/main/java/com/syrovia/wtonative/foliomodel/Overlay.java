package com.syrovia.wtonative.foliomodel;

import android.graphics.Rect;

/**
 * The base of every overlay type. Bounds are in pixels of the tile (or of the containing
 * overlay's content) and are null when the overlay has no place in that orientation.
 */
public abstract class Overlay {
    public final String id;
    public Rect portraitBounds;
    public Rect landscapeBounds;
    public String contentDescriptionForAutomation;

    protected Overlay(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + id + ")";
    }
}
