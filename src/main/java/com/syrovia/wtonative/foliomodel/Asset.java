package com.syrovia.wtonative.foliomodel;

import android.net.Uri;

/**
 * An asset of an article: an absolute uri (resolved against the article root by the reader) and,
 * when the Folio.xml gives it, its size in pixels.
 */
public class Asset {
    public final Uri uri;
    public final Dimension size;

    public Asset(Uri uri, Dimension size) {
        this.uri = uri;
        this.size = size;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + uri + ")";
    }
}
