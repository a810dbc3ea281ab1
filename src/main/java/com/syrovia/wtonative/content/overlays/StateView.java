package com.syrovia.wtonative.content.overlays;

import android.content.Context;
import android.graphics.Rect;

import com.syrovia.wtonative.analytics.overlays.OverlayTracker;
import com.syrovia.wtonative.content.ContentGroup;
import com.syrovia.wtonative.content.LoadPriority;
import com.syrovia.wtonative.foliomodel.MultiStateOverlay;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.folioview.controller.FolioViewUtils;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.utils.concurrent.ThreadUtils;

/**
 * One state of a multi-state overlay: the state's child overlays of the orientation, built by the
 * overlay factory and laid out at their bounds in the multi-state overlay.
 */
public class StateView extends ContentGroup {

    private final MultiStateOverlay.State _state;
    private final OverlayTracker _tracker;

    public StateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore activityDataStore,
            Orientation orientation, OverlayFactory overlayFactory, FolioViewUtils folioViewUtils, ThreadUtils threadUtils,
            OverlayTracker parentTracker) {
        super(context, LoadPriority.ContentType.OVERLAY);
        _state = state;
        _tracker = parentTracker;
        boolean portrait = orientation == Orientation.PORTRAIT;
        for (Overlay child : portrait ? state.portraitChildren : state.landscapeChildren) {
            Rect bounds = portrait ? child.portraitBounds : child.landscapeBounds;
            addContent(overlayFactory.contentForOverlay(context, article, child, activityDataStore, orientation), bounds);
        }
    }

    public MultiStateOverlay.State getState() {
        return _state;
    }

    /**
     * Reports that the state was shown, through the multi-state overlay's tracker.
     */
    public void onShown() {
        if (_tracker != null) {
            _tracker.trackEvent("state " + _state.id);
        }
    }
}
