package com.syrovia.wtonative.foliomodel;

import android.net.Uri;

/**
 * One page of a PDF file.
 */
public class PdfAsset extends Asset {
    /** 0-based page of the file. */
    public final int pageIndex;

    public PdfAsset(Uri uri, Dimension size, int pageIndex) {
        super(uri, size);
        this.pageIndex = pageIndex;
    }
}
