package com.syrovia.wtonative.foliomodel;

/**
 * A rendition size the viewer supports. toString gives the server token "WIDTHxHEIGHT", which
 * SettingsService joins with commas.
 */
public class TargetDimension extends Dimension {
    public TargetDimension(int width, int height) {
        super(width, height);
    }
}
