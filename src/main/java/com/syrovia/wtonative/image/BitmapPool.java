package com.syrovia.wtonative.image;

import android.graphics.Bitmap;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps released bitmaps for reuse, so page and asset rendering does not allocate a new bitmap
 * for every page. The pool holds at most MAX_POOLED bitmaps; releaseResource recycles them all.
 */
@Singleton
public class BitmapPool {
    static final int MAX_POOLED = 6;

    private final List<Bitmap> _pool = new ArrayList<Bitmap>();

    @Inject
    public BitmapPool() {
    }

    /**
     * A bitmap of exactly this size and config, from the pool when one is there. Its pixels are
     * cleared.
     */
    public synchronized Bitmap get(int width, int height, Bitmap.Config config) {
        Iterator<Bitmap> it = _pool.iterator();
        while (it.hasNext()) {
            Bitmap b = it.next();
            if (b.getWidth() == width && b.getHeight() == height && b.getConfig() == config) {
                it.remove();
                b.eraseColor(0);
                return b;
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * Gives a bitmap back for reuse. The caller must not use it afterwards.
     */
    public synchronized void put(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || _pool.contains(bitmap)) {
            return;
        }
        _pool.add(bitmap);
        while (_pool.size() > MAX_POOLED) {
            _pool.remove(0).recycle();
        }
    }

    public synchronized int size() {
        return _pool.size();
    }

    /**
     * Called by the PDF library for each new document: the pages of the previous document will
     * not be reused at their old sizes, so the pool is halved.
     */
    public synchronized void onNewPDFDocument() {
        while (_pool.size() > MAX_POOLED / 2) {
            _pool.remove(0).recycle();
        }
    }

    public synchronized void releaseResource() {
        DpsLog.d(DpsLogCategory.PDF, "BitmapPool.releaseResource: %d bitmaps", _pool.size());
        for (Bitmap b : _pool) {
            b.recycle();
        }
        _pool.clear();
    }
}
