package com.syrovia.wtonative.content;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.syrovia.wtonative.content.delegates.ContentLifecycleDelegate;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;
import com.syrovia.wtonative.foliomodel.Asset;
import com.syrovia.wtonative.image.RefCountedBitmap;

/**
 * Shows one asset through its renderer, scaled to the view's bounds. The asset is loaded when the
 * view is attached or its content comes near, and freed when it leaves the far range or the view
 * is detached. A bitmap that arrives fades in, so a view stacked over another crossfades.
 */
public class AssetView extends ImageView implements IContent, RendererFactory.Renderer.Callback {

    private static final int FADE_MILLIS = 200;

    private final RendererFactory.Renderer _renderer;
    private final ContentLifecycleDelegate _lifecycle;
    private RefCountedBitmap _bitmap;
    private boolean _loading = false;

    public AssetView(Context context, RendererFactory.Renderer renderer, Asset asset, LoadPriority.ContentType contentType) {
        super(context);
        _renderer = renderer;
        setScaleType(ImageView.ScaleType.FIT_XY);
        _lifecycle = new ContentLifecycleDelegate(this, contentType) {
            @Override
            public void onInView() {
                super.onInView();
                load();
            }

            @Override
            public void onNear(int distance) {
                super.onNear(distance);
                load();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }

            @Override
            public boolean isReadyToDisplay() {
                return _bitmap != null;
            }
        };
    }

    /**
     * Starts loading unless the bitmap is there or on its way.
     */
    private void load() {
        if (_bitmap != null || _loading || _renderer == null) {
            return;
        }
        _loading = true;
        _renderer.render(getWidth(), getHeight(), this);
    }

    /**
     * The view lets go of the bitmap before its reference is released.
     */
    private void unload() {
        _loading = false;
        if (_bitmap != null) {
            setImageDrawable(null);
            _bitmap.release();
            _bitmap = null;
        }
    }

    /**
     * Takes the rendered bitmap on the UI thread; a result for an unloaded view is dropped.
     */
    @Override
    public void onRendered(final RefCountedBitmap bitmap) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    onRendered(bitmap);
                }
            });
            return;
        }
        if (!_loading) {
            if (bitmap != null) bitmap.release();
            return;
        }
        _loading = false;
        _bitmap = bitmap;
        if (bitmap != null) {
            setImageBitmap(bitmap.getBitmap());
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_MILLIS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        load();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unload();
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
        RefCountedBitmap bitmap = _bitmap;
        return bitmap == null ? 0 : bitmap.getBitmap().getByteCount();
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void resetToInitialState() {
    }

    @Override
    public boolean setLayerType(int layerType) {
        if (getLayerType() == layerType) {
            return false;
        }
        setLayerType(layerType, null);
        return true;
    }
}
