/*
 * Shows a button overlay as an Android button whose background is a state list built from the
 * orientation's normal, down, selected and disabled assets, each rendered through the renderer
 * factory. When the normal asset yields no drawable, a placeholder background with a white word is
 * shown instead. Rendered bitmaps are held while the view is attached: detaching releases them,
 * and attaching rebuilds the art when none are held. A click records a "click" event on the
 * tracker and then hands the overlay's CLICK bindings to the binding service.
 */
package com.syrovia.wtonative.content.overlays;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;

import com.syrovia.wtonative.R;
import com.syrovia.wtonative.analytics.overlays.OverlayTracker;
import com.syrovia.wtonative.content.RendererFactory;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;
import com.syrovia.wtonative.content.overlays.binding.OverlayBindingActionService;
import com.syrovia.wtonative.foliomodel.Asset;
import com.syrovia.wtonative.foliomodel.ButtonOverlay;
import com.syrovia.wtonative.foliomodel.OnEventOverlayBinding;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.BitmapUtils;
import com.syrovia.wtonative.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A button overlay. It shows the normal, down, selected and disabled assets of the orientation;
 * without a normal asset it is a plain button with a word on it. A click runs the button's CLICK
 * bindings through the binding service.
 */
public class ButtonOverlayView extends Button implements IOverlayView {

    private final Article _article;
    private final ButtonOverlay _overlay;
    private final Orientation _orientation;
    private final RendererFactory _rendererFactory;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OverlayTracker _tracker;
    /**
     * Bitmaps behind the current art, kept so detaching can release each one and the memory
     * estimate can add up their bytes; it is empty after detaching and also when nothing rendered,
     * and in both cases the next attach tries again.
     */
    private final List<RefCountedBitmap> _bitmaps = new ArrayList<RefCountedBitmap>();

    public ButtonOverlayView(Article article, ButtonOverlay overlay, IOverlayDataStore activityDataStore,
            Context context, Orientation orientation, final OverlayBindingActionService bindingService,
            RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
        super(context);
        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _rendererFactory = rendererFactory;
        _tracker = new OverlayTracker(overlay, null);
        _lifecycle = new OverlayLifecycleDelegate(this, bindingService);
        setContentDescription(overlay.contentDescriptionForAutomation);
        setPadding(0, 0, 0, 0);
        // The art is built here, before the view is attached, so a first attach finds bitmaps
        // already held and does not render them again.
        showArt();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is recorded before the bindings run, so the click is counted even if
                // running them throws.
                _tracker.trackEvent("click");
                bindingService.runBindings(getContext(), _overlay.bindings, OnEventOverlayBinding.Type.CLICK);
            }
        });
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * The asset drawables for each state; a placeholder with a word when there is no normal asset.
     */
    private void showArt() {
        boolean portrait = _orientation == Orientation.PORTRAIT;
        BitmapDrawable normal = drawable(portrait ? _overlay.portraitNormalAsset : _overlay.landscapeNormalAsset);
        // Only the normal asset decides between art and placeholder: when it yields no drawable,
        // the down, selected and disabled assets are never rendered.
        if (normal == null) {
            setBackgroundResource(R.drawable.overlay_button_placeholder);
            setText(R.string.overlay_button_word);
            setTextColor(0xFFFFFFFF);
            return;
        }
        // Clears any word left by an earlier placeholder pass, since showArt runs again after a
        // detach and attach.
        setText(null);
        // A state list uses the first entry whose states match, so order matters: a pressed button
        // shows the down asset even while selected, the negated enabled state matches only a
        // disabled view, and the empty state set added last matches any state, making the normal
        // asset the fallback.
        StateListDrawable states = new StateListDrawable();
        addState(states, android.R.attr.state_pressed, portrait ? _overlay.portraitDownAsset : _overlay.landscapeDownAsset);
        addState(states, android.R.attr.state_selected, portrait ? _overlay.portraitSelectedAsset : _overlay.landscapeSelectedAsset);
        addState(states, -android.R.attr.state_enabled, portrait ? _overlay.portraitDisabledAsset : _overlay.landscapeDisabledAsset);
        states.addState(new int[0], normal);
        setBackground(states);
    }

    /**
     * Adds the entry only when the asset renders; a state without one falls through to a later
     * entry, at the end the normal drawable.
     */
    private void addState(StateListDrawable states, int state, Asset asset) {
        BitmapDrawable drawable = drawable(asset);
        if (drawable != null) {
            states.addState(new int[] { state }, drawable);
        }
    }

    /**
     * The rendered asset, or null when there is none or it does not render at once.
     */
    private BitmapDrawable drawable(Asset asset) {
        if (asset == null) {
            return null;
        }
        // A one-element array lets the anonymous callback hand the bitmap back, since locals it
        // captures must be final.
        final RefCountedBitmap[] result = new RefCountedBitmap[1];
        _rendererFactory.rendererForAsset(_article, asset).render(0, 0, new RendererFactory.Renderer.Callback() {
            @Override
            public void onRendered(RefCountedBitmap bitmap) {
                result[0] = bitmap;
            }
        });
        // The result is read as soon as render returns, so a bitmap is used only if the callback
        // ran before then.
        if (result[0] == null) {
            return null;
        }
        // Recorded so the detach can release it.
        _bitmaps.add(result[0]);
        return new BitmapDrawable(getResources(), result[0].getBitmap());
    }

    /**
     * The art is dropped when the view is detached and made again when it is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds only when nothing is held, so a view still holding the art from its constructor
        // does not render it twice.
        if (_bitmaps.isEmpty()) {
            showArt();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The background is dropped before the release, so the view no longer draws from bitmaps
        // that are about to be released.
        setBackground(null);
        for (RefCountedBitmap bitmap : _bitmaps) {
            bitmap.release();
        }
        // An empty list makes the next attach rebuild the art.
        _bitmaps.clear();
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
        // Adds the byte counts of the held bitmaps whatever the state asked about; for example,
        // two 100 by 50 bitmaps at 4 bytes a pixel give 2 × 20000 = 40000, and a detached view or
        // a placeholder gives 0.
        int total = 0;
        for (RefCountedBitmap bitmap : _bitmaps) total += bitmap.getBitmap().getByteCount();
        return total;
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void resetToInitialState() {
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }
}
