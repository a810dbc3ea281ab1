/*
 * Shows one orientation's asset of a pan overlay scaled by an image matrix so that it covers the
 * view, and shifts it as the reader drags. The bitmap is rendered in the constructor and again on
 * attach when none is held, and is released on detach. Every change of pan offset or view size
 * goes through updateMatrix, which clamps the offset so the image edges stay outside the view and
 * then sets the matrix. Lifecycle calls only update the plain content delegate's state.
 */
package com.syrovia.wtonative.content.overlays;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.content.LoadPriority;
import com.syrovia.wtonative.content.RendererFactory;
import com.syrovia.wtonative.content.delegates.ContentLifecycleDelegate;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;
import com.syrovia.wtonative.foliomodel.Asset;
import com.syrovia.wtonative.foliomodel.ImagePanOverlay;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Orientation;

import javax.inject.Inject;

/**
 * An image larger than its bounds, scaled to cover them, that the reader drags to pan it within
 * them. The image is loaded while the view is attached.
 */
public class ImagePanOverlayView extends ImageView implements IOverlayView {

    @Inject RendererFactory _rendererFactory;

    private final Article _article;
    private final ImagePanOverlay _overlay;
    private final Asset _asset;
    private final ContentLifecycleDelegate _lifecycle;
    /**
     * Null before loading, after a detach, or when the asset did not render before render
     * returned.
     */
    private RefCountedBitmap _bitmap;
    /**
     * The pan offset in view pixels; once updateMatrix has run with a bitmap and a size, each lies
     * between the view size minus the scaled image size and 0.
     */
    private float _panX = 0f;
    private float _panY = 0f;
    /**
     * Position of the previous touch event, so each move pans by the distance since then.
     */
    private float _lastX;
    private float _lastY;

    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay, Orientation orientation) {
        super(context);
        // Injection has to come before load, which uses the injected renderer factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _asset = orientation == Orientation.PORTRAIT ? overlay.portraitAsset : overlay.landscapeAsset;
        _lifecycle = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY);
        setScaleType(ImageView.ScaleType.MATRIX);
        setContentDescription(overlay.contentDescriptionForAutomation);
        load();
    }

    private void load() {
        // Returns when a bitmap is held, so the constructor's load and the first attach do not
        // render twice; an orientation without an asset never loads.
        if (_bitmap != null || _asset == null) {
            return;
        }
        _rendererFactory.rendererForAsset(_article, _asset).render(0, 0, new RendererFactory.Renderer.Callback() {
            @Override
            public void onRendered(RefCountedBitmap bitmap) {
                _bitmap = bitmap;
            }
        });
        if (_bitmap != null) {
            setImageBitmap(_bitmap.getBitmap());
            // May do nothing yet when the view has no size; onSizeChanged applies the matrix once
            // it does.
            updateMatrix();
        }
    }

    /**
     * Moves the image by the given pixels, as far as it still covers the view.
     */
    public void panBy(float dx, float dy) {
        _panX += dx;
        _panY += dy;
        updateMatrix();
    }

    private void updateMatrix() {
        if (_bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int imageWidth = _bitmap.getBitmap().getWidth();
        int imageHeight = _bitmap.getBitmap().getHeight();
        // The larger ratio makes both sides cover the view: a 400 by 300 view and an 800 by 400
        // image give ratios 0.5 and 0.75, so the scale is 0.75 and the image is drawn 600 by 300.
        float scale = Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        // In that example x is kept between 400 − 600 = −200 and 0 and y is pinned at 300 − 300 =
        // 0, so a pan to x −250 stops at −200; writing the clamped value back means dragging past
        // an edge builds up no extra offset to drag back.
        _panX = Math.max(getWidth() - imageWidth * scale, Math.min(0f, _panX));
        _panY = Math.max(getHeight() - imageHeight * scale, Math.min(0f, _panY));
        Matrix matrix = new Matrix();
        // Scaling first and translating after keeps the offset in view pixels rather than image
        // pixels.
        matrix.setScale(scale, scale);
        matrix.postTranslate(_panX, _panY);
        setImageMatrix(matrix);
    }

    public float getPanX() {
        return _panX;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // The drag pans the image, not the page under it.
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_MOVE:
            // Pans by the movement since the last event, which the lines below record.
            panBy(event.getX() - _lastX, event.getY() - _lastY);
            break;
        default:
            break;
        }
        // Also recorded on the down event, so the first move measures from where the finger
        // touched.
        _lastX = event.getX();
        _lastY = event.getY();
        // Consuming every event, the down one included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        load();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The drawable is cleared before the release, and the field is set to null so the next
        // attach renders again.
        if (_bitmap != null) {
            setImageDrawable(null);
            _bitmap.release();
            _bitmap = null;
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Read once into a local so the null check and the byte count use the same bitmap.
        RefCountedBitmap bitmap = _bitmap;
        return bitmap == null ? 0 : bitmap.getBitmap().getByteCount();
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void resetToInitialState() {
        // Zero is the upper end of the clamp, so the scaled image's upper-left corner returns to
        // the view's upper-left corner.
        _panX = 0f;
        _panY = 0f;
        updateMatrix();
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }
}
