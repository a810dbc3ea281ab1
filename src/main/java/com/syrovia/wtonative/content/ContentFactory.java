package com.syrovia.wtonative.content;

import android.content.Context;
import android.graphics.Rect;

import com.syrovia.wtonative.content.overlays.IOverlayDataStore;
import com.syrovia.wtonative.content.overlays.OverlayFactory;
import com.syrovia.wtonative.foliomodel.Asset;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.foliomodel.PdfAsset;
import com.syrovia.wtonative.foliomodel.RasterAsset;
import com.syrovia.wtonative.foliomodel.Tile;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Orientation;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Builds the content of article pages: each tile's asset with its overlays at their bounds.
 */
public class ContentFactory {

    private final RendererFactory _rendererFactory;
    private final OverlayFactory _overlayFactory;

    @Inject
    public ContentFactory(RendererFactory rendererFactory, OverlayFactory overlayFactory) {
        _rendererFactory = rendererFactory;
        _overlayFactory = overlayFactory;
    }

    /**
     * The tile's content asset with its overlays over it, in drawing order, laid out in pixels of
     * the tile (the content asset's size) and scaled to the width the view gets. The activity's
     * data store keeps overlay state across rebuilds of the page.
     */
    public ContentGroup contentForTile(Context context, Article article, Tile tile, IOverlayDataStore activityDataStore, Orientation orientation) {
        ContentGroup group = new ContentGroup(context, LoadPriority.ContentType.CONTENT);
        if (tile.content != null && tile.content.size != null) {
            group.setDesignSize(tile.content.size.width, tile.content.size.height);
        }
        group.addContent(contentForAsset(context, article, tile.content), null);
        for (Overlay overlay : tile.overlays) {
            Rect bounds = orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
            if (bounds != null) {
                group.addContent(_overlayFactory.contentForOverlay(context, article, overlay, activityDataStore, orientation), bounds);
            }
        }
        return group;
    }

    /**
     * A raster asset or a PDF page as page content; null for any other asset.
     */
    public IContent contentForAsset(Context context, Article article, Asset asset) {
        if (asset instanceof RasterAsset) {
            return new AssetView(context, _rendererFactory.rendererForAsset(article, asset), asset, LoadPriority.ContentType.CONTENT);
        } else if (asset instanceof PdfAsset) {
            return new AssetView(context, _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, false, true), asset, LoadPriority.ContentType.CONTENT);
        }
        return null;
    }

    /**
     * A store for the overlay state of one activity, for example the state a multi-state overlay
     * shows.
     */
    public IOverlayDataStore createOverlayDataStore() {
        return new IOverlayDataStore() {
            private final Map<String, Object> _data = new HashMap<String, Object>();

            @Override
            public synchronized Object get(String key) {
                return _data.get(key);
            }

            @Override
            public synchronized void put(String key, Object value) {
                _data.put(key, value);
            }
        };
    }
}
