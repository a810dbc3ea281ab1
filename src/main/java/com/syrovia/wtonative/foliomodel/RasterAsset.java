package com.syrovia.wtonative.foliomodel;

import android.net.Uri;

/**
 * A raster image asset (png, jpg).
 */
public class RasterAsset extends Asset {
    public RasterAsset(Uri uri, Dimension size) {
        super(uri, size);
    }
}
