package com.syrovia.wtonative.library.preview;

import com.syrovia.wtonative.image.RefCountedBitmap;

/**
 * A source of preview bitmaps that are not cached yet.
 */
public interface PreviewProvider {

    /**
     * The preview, with a reference for the caller; throws when it cannot be had.
     */
    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws Exception;
}
