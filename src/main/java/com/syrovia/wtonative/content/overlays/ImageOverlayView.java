/*
 * Gives one asset of an image overlay its own view: loading and drawing are left to the asset view
 * base, which gets the renderer, asset and content type, while this class only keeps the article
 * and overlay to answer as an overlay view.
 */
package com.syrovia.wtonative.content.overlays;

import android.content.Context;

import com.syrovia.wtonative.content.AssetView;
import com.syrovia.wtonative.content.LoadPriority;
import com.syrovia.wtonative.content.RendererFactory;
import com.syrovia.wtonative.foliomodel.Asset;
import com.syrovia.wtonative.foliomodel.ImageOverlay;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Orientation;

/**
 * One layer of an image overlay: the given asset of the overlay through the given renderer.
 */
public class ImageOverlayView extends AssetView implements IOverlayView {

    private final Article _article;
    private final ImageOverlay _overlay;

    /**
     * The caller picks the asset and its renderer, so each layer of one overlay can be a separate
     * view of this kind.
     */
    public ImageOverlayView(Context context, Article article, ImageOverlay overlay, Asset asset, Orientation orientation,
            RendererFactory.Renderer renderer, LoadPriority.ContentType contentType) {
        super(context, renderer, asset, contentType);
        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
