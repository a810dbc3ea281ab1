package com.syrovia.wtonative.image;

import android.graphics.Bitmap;

/**
 * A bitmap shared by several holders. It starts with one reference, its creator's. Each further
 * holder calls retain and later release; at zero the bitmap goes back to its pool, or is recycled
 * when it has none. retain and release may run on different threads.
 */
public class RefCountedBitmap {
    private final Bitmap _bitmap;
    private final BitmapPool _pool;
    private int _refCount = 1;

    public RefCountedBitmap(Bitmap bitmap, BitmapPool pool) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap was null");
        }
        _bitmap = bitmap;
        _pool = pool;
    }

    public RefCountedBitmap(Bitmap bitmap) {
        this(bitmap, null);
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public synchronized RefCountedBitmap retain() {
        if (_refCount <= 0) {
            throw new IllegalStateException("retain() on a released bitmap");
        }
        ++_refCount;
        return this;
    }

    public synchronized int release() {
        if (_refCount <= 0) {
            throw new IllegalStateException("release() on a released bitmap");
        }
        if (--_refCount == 0) {
            if (_pool != null) {
                _pool.put(_bitmap);
            } else {
                _bitmap.recycle();
            }
        }
        return _refCount;
    }

    public synchronized int getRefCount() {
        return _refCount;
    }
}
