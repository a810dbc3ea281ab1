package com.syrovia.wtonative.foliomodel;

/**
 * An image larger than its bounds that the reader pans.
 */
public class ImagePanOverlay extends Overlay {
    public Asset portraitAsset;
    public Asset landscapeAsset;

    public ImagePanOverlay(String id) {
        super(id);
    }
}
