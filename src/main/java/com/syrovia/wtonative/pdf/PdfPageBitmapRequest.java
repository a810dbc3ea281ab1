package com.syrovia.wtonative.pdf;

import android.graphics.Rect;

/**
 * A request for a bitmap of one PDF page: the page drawn pixelWidth pixels wide, cut to
 * visibleRect (in pixels of that scaled page; null means the whole page). The delivered bitmap has
 * the size of visibleRect.
 */
public class PdfPageBitmapRequest {
    public final int pageIndex;
    public final int pixelWidth;
    public final Rect visibleRect;

    public PdfPageBitmapRequest(int pageIndex, int pixelWidth, Rect visibleRect) {
        this.pageIndex = pageIndex;
        this.pixelWidth = pixelWidth;
        this.visibleRect = visibleRect;
    }

    @Override
    public String toString() {
        return "PdfPageBitmapRequest(page " + pageIndex + ", width " + pixelWidth + ", " + visibleRect + ")";
    }
}
