/*
 * Shows one state of a multi-state overlay at a time in a view flipper that holds one state view
 * per state, built through the overlay factory in the order of the overlay's states map. Every
 * state change goes through showStateAt, which flips to the child, stores the state id in the
 * activity data store under the article id and overlay id, and tells the state view it is shown,
 * so a view rebuilt for the same overlay starts at the stored state. The slideshow is a runnable
 * from the task factory posted every slide delay, and it ends when no next state is shown, when
 * stopped, on unfocus, or when the content leaves the far range. The lifecycle overrides pass each
 * call on to every state view after the base delegate's work.
 */
package com.syrovia.wtonative.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ViewFlipper;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.analytics.overlays.OverlayTracker;
import com.syrovia.wtonative.content.IContent;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;
import com.syrovia.wtonative.content.overlays.binding.OverlayBindingActionService;
import com.syrovia.wtonative.foliomodel.MultiStateOverlay;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.ActivityLifecycleService;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows one state of a multi-state overlay at a time. It moves to another state on command, or
 * through its slideshow, which starts by itself when the overlay auto starts and stops when its
 * article loses the focus. The state shown is kept in the activity's data store.
 */
public class MultiStateOverlayView extends ViewFlipper implements IOverlayView {

    /**
     * Makes the task that shows the next state every slide delay, for as long as there is one.
     */
    public static class PlaySlideshowTaskFactory {
        /**
         * The task posts itself again only after a move succeeds: without looping and with 3
         * states it goes from 0 to 1 to 2 and then ends; it reposts its own instance, so removing
         * the posted task in stopSlideshow ends the chain.
         */
        public Runnable createTask(final MultiStateOverlayView view, final int slideDelay) {
            return new Runnable() {
                @Override
                public void run() {
                    if (view.showNextState()) {
                        view.postDelayed(this, slideDelay);
                    }
                }
            };
        }
    }

    @Inject BackgroundExecutor _executor;

    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final OverlayTracker _tracker;
    /**
     * One entry per state in the order the children were added, so a child index is also a list
     * index.
     */
    private final List<StateView> _stateViews = new ArrayList<StateView>();
    private final OverlayLifecycleDelegate _lifecycle;
    /**
     * The posted slideshow task, kept so it can be removed; null while no slideshow runs.
     */
    private Runnable _slideshowTask;

    public MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore activityDataStore, Context context,
            Orientation orientation, OverlayFactory overlayFactory, ActivityLifecycleService activityLifecycleService,
            PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
            OverlayBindingActionService bindingService) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _dataStore = activityDataStore;
        _slideshowTaskFactory = slideshowTaskFactory;
        _tracker = new OverlayTracker(overlay, null);
        setContentDescription(overlay.contentDescriptionForAutomation);

        Rect bounds = orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
        for (MultiStateOverlay.State state : overlay.states.values()) {
            StateView stateView = overlayFactory.createStateView(context, article, state, activityDataStore, orientation, _tracker);
            // Without bounds for this orientation the state views get no design size.
            if (bounds != null) {
                stateView.setDesignSize(bounds.width(), bounds.height());
            }
            _stateViews.add(stateView);
            addView(stateView);
        }
        // A stored id wins over the initial state, so a rebuilt view returns to the state last
        // shown; this needs the article and overlay set above, because the key is built from them.
        String stored = _dataStore == null ? null : (String) _dataStore.get(dataKey());
        showState(stored != null ? stored : overlay.initialState);

        // Built after the state views exist, since the overrides below walk the list of them.
        _lifecycle = new OverlayLifecycleDelegate(this, bindingService, overlay.autoStart, overlay.autoStartDelay,
                _executor, activityLifecycleService) {
            @Override
            public void onInView() {
                super.onInView();
                for (IContent state : _stateViews) state.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int distance) {
                super.onNear(distance);
                for (IContent state : _stateViews) state.getLifecycleDelegate().onNear(distance);
            }

            @Override
            public void onFar(int distance) {
                super.onFar(distance);
                for (IContent state : _stateViews) state.getLifecycleDelegate().onFar(distance);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                // Stops the slideshow before the state views are told, so no slide change runs
                // once the content has left the far range.
                stopSlideshow();
                for (IContent state : _stateViews) state.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent state : _stateViews) state.getLifecycleDelegate().onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Stops the slideshow when the article loses the focus, before the state views are
                // told.
                stopSlideshow();
                for (IContent state : _stateViews) state.getLifecycleDelegate().onUnfocus();
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // The slideshow is posted so it starts on the view's thread, whatever thread calls
                // onAutoStart.
                post(new Runnable() {
                    @Override
                    public void run() {
                        startSlideshow();
                    }
                });
            }
        };
    }

    private String dataKey() {
        // For article "a1" and overlay "o2" the key is "a1/o2".
        return _article.getId() + "/" + _overlay.id;
    }

    /**
     * Shows the state with this id; an unknown id (or null) shows the first state. Returns false
     * when there is no state.
     */
    public boolean showState(String stateId) {
        // The last matching state wins and no match keeps index 0; a null id matches nothing,
        // since equals is called on each state's id.
        int index = 0;
        for (int i = 0; i < _stateViews.size(); i++) {
            if (_stateViews.get(i).getState().id.equals(stateId)) {
                index = i;
            }
        }
        return showStateAt(index);
    }

    /**
     * Moves to the next state; past the last one only when the overlay loops. Returns false when
     * the state did not change.
     */
    public boolean showNextState() {
        // With 3 states and state 2 shown, next is 3, which becomes 0 when the overlay loops and
        // otherwise returns false; with no states, showStateAt rejects any index, so the answer is
        // false either way.
        int next = getDisplayedChild() + 1;
        if (next >= _stateViews.size()) {
            if (!_overlay.loop) {
                return false;
            }
            next = 0;
        }
        return showStateAt(next);
    }

    private boolean showStateAt(int index) {
        // Only the upper bound is checked, as callers pass indexes from 0; with no states nothing
        // is flipped or stored.
        if (index >= _stateViews.size()) {
            return false;
        }
        setDisplayedChild(index);
        StateView stateView = _stateViews.get(index);
        if (_dataStore != null) {
            _dataStore.put(dataKey(), stateView.getState().id);
        }
        // The state view is told on every call, even when the index is the one already shown.
        stateView.onShown();
        return true;
    }

    public String getCurrentStateId() {
        // Null when there are no states.
        return _stateViews.isEmpty() ? null : _stateViews.get(getDisplayedChild()).getState().id;
    }

    public void startSlideshow() {
        // Stopping first keeps only one task posted, and a restart waits a full slide delay before
        // the first move.
        stopSlideshow();
        _slideshowTask = _slideshowTaskFactory.createTask(this, _overlay.slideDelay);
        postDelayed(_slideshowTask, _overlay.slideDelay);
    }

    public void stopSlideshow() {
        if (_slideshowTask != null) {
            removeCallbacks(_slideshowTask);
            _slideshowTask = null;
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
        int total = 0;
        // Adds the state views' own estimates for the same lifecycle state.
        for (IContent stateView : _stateViews) total += stateView.getMemoryEstimate(state);
        return total;
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void resetToInitialState() {
        stopSlideshow();
        // Showing the initial state also writes its id to the data store, replacing the stored
        // one.
        showState(_overlay.initialState);
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }
}
