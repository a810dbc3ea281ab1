/*
 * Holds preview bitmaps in a map keyed by descriptor, retaining one reference per entry and
 * releasing it when the entry is dropped. Every method locks the cache, so lookups, inserts and
 * trims do not interleave. Storing a preview evicts each entry for the same folio, orientation and
 * size, whatever its version.
 */
package com.syrovia.wtonative.library.preview;

import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.model.Folio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps preview bitmaps in memory, one reference each. Caching a new version of a preview drops
 * the older one.
 */
public class MemoryPreviewCache implements PreviewCache {
    private final Map<PreviewDescriptor, RefCountedBitmap> _previews = new HashMap<PreviewDescriptor, RefCountedBitmap>();

    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        RefCountedBitmap bitmap = _previews.get(descriptor);
        if (bitmap != null) {
            // Each bitmap handed out gets its own reference, which the caller releases; the cache
            // keeps its own.
            bitmap.retain();
        }
        return bitmap;
    }

    @Override
    public synchronized boolean hasPreview(PreviewDescriptor descriptor) {
        return _previews.containsKey(descriptor);
    }

    @Override
    public synchronized void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        // Retained before the eviction loop, so if this same bitmap is already stored under an
        // equal key, its release below does not drop the reference the new entry relies on.
        bitmap.retain();
        Iterator<Map.Entry<PreviewDescriptor, RefCountedBitmap>> i = _previews.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<PreviewDescriptor, RefCountedBitmap> entry = i.next();
            PreviewDescriptor cached = entry.getKey();
            // Version is not compared, so v1 and v2 of one size share a slot; an equal descriptor
            // is removed here too and then put back below.
            if (cached.folio.getId().equals(descriptor.folio.getId()) && cached.orientation == descriptor.orientation
                    && cached.dimensions.width == descriptor.dimensions.width
                    && cached.dimensions.height == descriptor.dimensions.height) {
                entry.getValue().release();
                i.remove();
            }
        }
        _previews.put(descriptor, bitmap);
    }

    @Override
    public synchronized void trimCache(List<Folio> foliosToKeep) {
        Set<String> ids = new HashSet<String>();
        // The caller's list is copied under its own lock.
        synchronized (foliosToKeep) {
            for (Folio folio : foliosToKeep) {
                ids.add(folio.getId());
            }
        }
        Iterator<Map.Entry<PreviewDescriptor, RefCountedBitmap>> i = _previews.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<PreviewDescriptor, RefCountedBitmap> entry = i.next();
            // Dropping an entry releases only the cache's reference; a caller still holding one
            // from getPreview keeps the bitmap alive.
            if (!ids.contains(entry.getKey().folio.getId())) {
                entry.getValue().release();
                i.remove();
            }
        }
    }
}
