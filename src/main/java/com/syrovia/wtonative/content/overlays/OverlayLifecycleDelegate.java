/*
 * Extends the content lifecycle with two overlay concerns: keeping the overlay's view registered
 * with an OverlayBindingActionService, and auto-starting the overlay once it is both in view and
 * focused. Auto-start runs a DelayedStarter, either inline or on the executor. The starter waits
 * out the delay, then calls the onAutoStart hook if it was not cancelled and the content is still
 * in view and focused. Moving near or far, a pause of a FolioActivity, and a manual start while in
 * view all cancel a pending start; unfocus drops the starter outright. onExitFar unregisters from
 * the binding service and removes the pause handler.
 */
package com.syrovia.wtonative.content.overlays;

import android.app.Activity;

import com.syrovia.wtonative.content.IContent;
import com.syrovia.wtonative.content.LoadPriority;
import com.syrovia.wtonative.content.delegates.ContentLifecycleDelegate;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;
import com.syrovia.wtonative.content.overlays.binding.OverlayBindingActionService;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.folioview.FolioActivity;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

    /**
     * Stays set after a starter has run, because cancelAutoStart only clears it when cancel
     * returns true. autoStart skips while it is set, so at most one auto-start happens until
     * resetAutoStart clears it on unfocus. For example, focus fires onAutoStart, onNear then
     * leaves _starter set, and a later onInView does not start again.
     */
    private DelayedStarter _starter;
    private Executor _executor;
    private OverlayBindingActionService _bindingService;
    private boolean _autoStart;
    private int _autoStartDelay;
    private final ActivityLifecycleService _activityLifecycleService;
    private final Signal.Handler<Activity> _activityPausedHandler;

    /**
     * With a null lifecycle service, both final fields stay null and no pause handler exists.
     * Otherwise the handler is added here, and it is added again by each autoStart call that
     * schedules a starter.
     */
    public OverlayLifecycleDelegate(IContent content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService) {
        super(content, LoadPriority.ContentType.OVERLAY);
        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;
        if (activityLifecycleService != null) {
            _activityLifecycleService = activityLifecycleService;
            _activityPausedHandler = new Signal.Handler<Activity>() {
                public void onDispatch(Activity activity) {
                    if (activity instanceof FolioActivity) {
                        cancelAutoStart();
                    }
                }
            };
            activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        } else {
            _activityLifecycleService = null;
            _activityPausedHandler = null;
        }
    }

    public OverlayLifecycleDelegate(IContent content, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService) {
        this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService);
    }

    public OverlayLifecycleDelegate(IContent content, OverlayBindingActionService bindingService) {
        // No auto-start, no executor and no pause handler.
        this(content, bindingService, false, 0, null, null);
    }

    public void onInView() {
        registerWithBindingService();
        // autoStart checks _state, so it runs after the superclass handler; registration comes
        // first.
        super.onInView();
        autoStart();
    }

    /**
     * Empty hook that subclasses override. It is called from DelayedStarter.run, possibly inline
     * inside onInView or onFocus.
     */
    public void onAutoStart() {

    }

    public void manuallyStart() {
        // Outside IN_VIEW this only logs an error. In view, it cancels a pending auto-start so
        // that the auto-start cannot fire after the manual start.
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
        } else {
            cancelAutoStart();
        }
    }

    public void onNear(int distance) {
        registerWithBindingService();
        super.onNear(distance);
        cancelAutoStart();
    }

    public void onFar(int distance) {
        registerWithBindingService();
        super.onFar(distance);
        cancelAutoStart();
    }

    public void onExitFar() {
        super.onExitFar();
        cancelAutoStart();
        unregisterWithBindingService();
        if (_activityLifecycleService != null) {
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        }
    }

    public void onFocus() {
        super.onFocus();
        autoStart();
    }

    public void onUnfocus() {
        super.onUnfocus();
        resetAutoStart();
    }

    private void autoStart() {
        if (_autoStart && _starter == null && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
            if (_activityLifecycleService != null) {
                _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            }
            // A delay of zero or less runs inline when there is no executor. A positive delay
            // needs a non-null executor.
            if(_autoStartDelay <= 0) {
                _starter = new DelayedStarter(0);
                if (_executor != null) {
                    _executor.execute(_starter);
                } else {
                    _starter.run();
                }
            } else {
                _starter = new DelayedStarter(_autoStartDelay);
                _executor.execute(_starter); // executor can now be null, but if we have an autostart delay we assume it isn't
            }
        }
    }

    /**
     * Unlike cancelAutoStart, this drops the starter even if it has already started, which lets
     * the next focus auto-start again.
     */
    protected void resetAutoStart() {
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart() {
        if (_starter != null) {
            // A starter that already ran returns false and is kept, which blocks any further
            // auto-start until resetAutoStart runs.
            if (_starter.cancel()) {
                _starter = null;
            }
        }
    }

    private class DelayedStarter implements Runnable {

        private int _delay;
        private boolean _canceled = false;
        private boolean _hasStarted = false;

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        /**
         * wait releases this monitor, so cancel can enter during the delay, and its notifyAll ends
         * the wait early before the flags are checked. Because onAutoStart runs while the monitor
         * is held, a cancel during it blocks until onAutoStart returns and then reports false.
         */
        public synchronized void run() {
            if (_delay > 0) {
                try {
                    wait(_delay);
                } catch (InterruptedException e) {
                }
            }
            if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        public synchronized boolean cancel() {
            _canceled = true;
            notifyAll();
            return !_hasStarted;
        }
    }

    private void registerWithBindingService() {
        if (_bindingService != null) {
            // The content's view must implement IOverlayView for these casts to succeed.
            Article article = ((IOverlayView)_content.getView()).getArticle();
            Overlay overlay = ((IOverlayView)_content.getView()).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article article = ((IOverlayView)_content.getView()).getArticle();
            Overlay overlay = ((IOverlayView)_content.getView()).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }
}
