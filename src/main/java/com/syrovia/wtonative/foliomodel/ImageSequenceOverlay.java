/*
 * Holds frame lists for each orientation plus the playback settings. fps starts at 10, and
 * FolioXmlReader keeps that value when the element has no fps attribute.
 */
package com.syrovia.wtonative.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames shown one after the other.
 */
public class ImageSequenceOverlay extends Overlay {
    public final List<Asset> portraitAssets = new ArrayList<Asset>();
    public final List<Asset> landscapeAssets = new ArrayList<Asset>();
    public int fps = 10;
    public boolean loop;
    public boolean autoStart;
    /** Milliseconds. */
    public int autoStartDelay;

    public ImageSequenceOverlay(String id) {
        super(id);
    }
}
