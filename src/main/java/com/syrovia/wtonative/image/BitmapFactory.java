package com.syrovia.wtonative.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Decodes bitmaps into RefCountedBitmaps whose pixels go back to the shared BitmapPool when the
 * last holder releases them. Decoded files are kept in a memory cache (one reference each), so
 * an activity that is recreated finds its assets again; releaseResources empties it.
 */
@Singleton
public class BitmapFactory {
    @Inject static BitmapPool s_bitmapPool;

    private final LruCache<String, RefCountedBitmap> _fileCache =
            new LruCache<String, RefCountedBitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, RefCountedBitmap value) {
                    return value.getBitmap().getByteCount();
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, RefCountedBitmap oldValue, RefCountedBitmap newValue) {
                    oldValue.release();
                }
            };

    @Inject
    public BitmapFactory() {
    }

    /**
     * A new blank bitmap, taken from the pool when one of this size is there.
     */
    public RefCountedBitmap createBitmap(int width, int height) {
        BitmapPool pool = s_bitmapPool;
        Bitmap bitmap = pool != null ? pool.get(width, height, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return new RefCountedBitmap(bitmap, pool);
    }

    /**
     * The decoded file, from the cache when it is there. The caller owns the returned reference
     * and releases it. Null when the file cannot be decoded.
     */
    public RefCountedBitmap decodeFile(String path) {
        synchronized (_fileCache) {
            RefCountedBitmap cached = _fileCache.get(path);
            if (cached != null) {
                return cached.retain();
            }
        }
        Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path, mutableOptions());
        if (bitmap == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "BitmapFactory: could not decode %s", path);
            return null;
        }
        RefCountedBitmap result = new RefCountedBitmap(bitmap, s_bitmapPool);
        synchronized (_fileCache) {
            _fileCache.put(path, result.retain());
        }
        return result;
    }

    /**
     * Null when the bytes are not an image.
     */
    public RefCountedBitmap decodeByteArray(byte[] data) {
        Bitmap bitmap = data == null ? null
                : android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, mutableOptions());
        return bitmap == null ? null : new RefCountedBitmap(bitmap, s_bitmapPool);
    }

    /**
     * Reads and closes the stream. Null when it is not an image.
     */
    public RefCountedBitmap decodeStream(InputStream in) throws IOException {
        try {
            Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(in, null, mutableOptions());
            return bitmap == null ? null : new RefCountedBitmap(bitmap, s_bitmapPool);
        } finally {
            in.close();
        }
    }

    /**
     * Drops the cached files (a holder that still uses one keeps it until it releases it). When
     * keepPool is false the pooled bitmaps are recycled too.
     */
    public void releaseResources(boolean keepPool) {
        synchronized (_fileCache) {
            _fileCache.evictAll();
        }
        if (!keepPool && s_bitmapPool != null) {
            s_bitmapPool.releaseResource();
        }
    }

    private static android.graphics.BitmapFactory.Options mutableOptions() {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inMutable = true;
        return options;
    }
}
