/*
 * Fetches a preview's bytes from the distribution service by folio id, orientation and width, then
 * decodes them into a bitmap. The descriptor's height and version play no part in the request.
 */
package com.syrovia.wtonative.library.preview;

import com.syrovia.wtonative.distribution.DistributionService;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.image.RefCountedBitmap;

import java.io.IOException;

/**
 * Downloads preview images from the fulfillment service.
 */
public class RemotePreviewProvider implements PreviewProvider {
    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws IOException {
        byte[] data = _distributionService.retrievePreviewImage(descriptor.folio.getId(), descriptor.orientation,
                descriptor.dimensions.width);
        RefCountedBitmap bitmap = _bitmapFactory.decodeByteArray(data);
        // Bytes that do not decode become an IOException instead of a null, so callers get either
        // a bitmap or a failure.
        if (bitmap == null) {
            throw new IOException("The preview of " + descriptor + " is not an image");
        }
        return bitmap;
    }
}
