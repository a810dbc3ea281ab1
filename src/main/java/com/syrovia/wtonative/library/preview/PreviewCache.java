package com.syrovia.wtonative.library.preview;

import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.model.Folio;

import java.util.List;

/**
 * A store of preview bitmaps. A bitmap handed in is retained by a cache that keeps it; a bitmap
 * handed out carries a reference that the caller releases.
 */
public interface PreviewCache {

    /**
     * The cached preview, or null.
     */
    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;

    boolean hasPreview(PreviewDescriptor descriptor);

    void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) throws Exception;

    /**
     * Drops every preview whose folio is not in the list.
     */
    void trimCache(List<Folio> foliosToKeep) throws InterruptedException;
}
