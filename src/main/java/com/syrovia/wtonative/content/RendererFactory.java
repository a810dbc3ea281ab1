package com.syrovia.wtonative.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.Asset;
import com.syrovia.wtonative.foliomodel.PdfAsset;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.image.BitmapPool;
import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.pdf.PdfManager;
import com.syrovia.wtonative.pdf.PdfPageBitmapRequest;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the renderers that turn assets into bitmaps: raster files are decoded through the shared
 * BitmapFactory, PDF pages are rendered through the PdfManager.
 */
@Singleton
public class RendererFactory {

    /**
     * Renders one asset. The bitmap, or null when the asset cannot be rendered, goes to the
     * callback, at once or later and on another thread; the callback owns that reference.
     */
    public interface Renderer {

        interface Callback {
            void onRendered(RefCountedBitmap bitmap);
        }

        /**
         * A width or height of 0 renders at the asset's own size.
         */
        void render(int width, int height, Callback callback);
    }

    private static final int DEFAULT_PDF_WIDTH = 768;

    private final Context _context;
    private final BitmapFactory _bitmapFactory;
    private final BitmapPool _bitmapPool;
    private final PdfManager _pdfManager;

    @Inject
    public RendererFactory(Context context, BitmapFactory bitmapFactory, BitmapPool bitmapPool, PdfManager pdfManager) {
        _context = context;
        _bitmapFactory = bitmapFactory;
        _bitmapPool = bitmapPool;
        _pdfManager = pdfManager;
    }

    /**
     * Decodes the asset's file (or any uri the content resolver opens) at its own size; the view
     * scales it to its bounds.
     */
    public Renderer rendererForAsset(Article article, final Asset asset) {
        return new Renderer() {
            @Override
            public void render(int width, int height, Callback callback) {
                callback.onRendered(decode(asset.uri));
            }
        };
    }

    /**
     * Renders the PDF page at the view's width (or the asset's, before layout), on the PDF worker
     * thread. A viewport renderer renders at full resolution; the other one, which shows first,
     * at half of it. Overlays and page content render alike.
     */
    public Renderer rendererForPdfAsset(Article article, final PdfAsset asset, boolean isOverlay, final boolean viewport) {
        return new Renderer() {
            @Override
            public void render(int width, int height, final Callback callback) {
                final PdfDocument pdf = asset.uri == null ? null : _pdfManager.newPdfDocument(asset.uri.getPath());
                if (pdf == null) {
                    callback.onRendered(null);
                    return;
                }
                if (width <= 0) {
                    width = asset.size != null ? asset.size.width : DEFAULT_PDF_WIDTH;
                }
                int pixelWidth = Math.max(1, viewport ? width : width / 2);
                _pdfManager.getPageBitmap(pdf, new PdfPageBitmapRequest(asset.pageIndex, pixelWidth, null), new IPdfDocumentAdviseSink() {
                    @Override
                    public void onPageBitmapReady(int pageIndex, int pixelWidth, Bitmap bitmap, Rect visibleRect) {
                        _pdfManager.releasePdfDocument(pdf, this);
                        callback.onRendered(bitmap == null ? null : new RefCountedBitmap(bitmap, _bitmapPool));
                    }
                });
            }
        };
    }

    /**
     * Closes the PDF documents that rendering opened.
     */
    public void releaseResources() {
        _pdfManager.releaseResources();
    }

    private RefCountedBitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return _bitmapFactory.decodeFile(uri.getPath());
        }
        try {
            return _bitmapFactory.decodeStream(_context.getContentResolver().openInputStream(uri));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Could not open asset %s", uri);
            return null;
        }
    }
}
