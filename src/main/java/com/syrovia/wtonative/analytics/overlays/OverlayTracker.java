package com.syrovia.wtonative.analytics.overlays;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.Overlay;

/**
 * Reports the reader's interactions with one overlay. The analytics backend is an outside service
 * that is not part of this project, so the events are written to the log. An overlay inside
 * another (a state of a multi-state overlay) reports through its parent's tracker as well.
 */
public class OverlayTracker {

    private final Overlay _overlay;
    private final OverlayTracker _parent;
    private boolean _ownTrackingEnabled = true;

    public OverlayTracker(Overlay overlay, OverlayTracker parent) {
        _overlay = overlay;
        _parent = parent;
    }

    /**
     * When off, this overlay's own events are not reported; its parent still reports them.
     */
    public void setOwnTrackingEnabled(boolean enabled) {
        _ownTrackingEnabled = enabled;
    }

    public void trackEvent(String event) {
        if (_ownTrackingEnabled) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[Analytics] %s %s", event, _overlay);
        }
        if (_parent != null) {
            _parent.trackEvent(event);
        }
    }
}
