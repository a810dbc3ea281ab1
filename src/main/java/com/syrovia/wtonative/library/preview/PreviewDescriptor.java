package com.syrovia.wtonative.library.preview;

import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Orientation;

/**
 * Names one preview image: a folio's cover for an orientation, at a size, for a server version of
 * the folio. Equal by value, so requests for the same preview meet on one fulfiller; the folio
 * counts by its id.
 */
public final class PreviewDescriptor {

    public static final class Dimensions {
        public final int width;
        public final int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public final Folio folio;
    public final Orientation orientation;
    public final Dimensions dimensions;
    public final int version;

    public PreviewDescriptor(Folio folio, Orientation orientation, int width, int height, int version) {
        this.folio = folio;
        this.orientation = orientation;
        this.dimensions = new Dimensions(width, height);
        this.version = version;
    }

    /**
     * A descriptor for the folio's current server version.
     */
    public static PreviewDescriptor forFolio(Folio folio, Orientation orientation, int width) {
        Object version = folio.getCurrentServerVersion();
        return new PreviewDescriptor(folio, orientation, width, 0,
                version instanceof Number ? ((Number) version).intValue() : 0);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PreviewDescriptor)) {
            return false;
        }
        PreviewDescriptor that = (PreviewDescriptor) other;
        return folio.getId().equals(that.folio.getId()) && orientation == that.orientation
                && dimensions.width == that.dimensions.width && dimensions.height == that.dimensions.height
                && version == that.version;
    }

    @Override
    public int hashCode() {
        int result = folio.getId().hashCode();
        result = 31 * result + orientation.hashCode();
        result = 31 * result + dimensions.width;
        result = 31 * result + dimensions.height;
        return 31 * result + version;
    }

    @Override
    public String toString() {
        return String.format("%s %s %dx%d v%d", folio.getId(), orientation, dimensions.width,
                dimensions.height, version);
    }
}
