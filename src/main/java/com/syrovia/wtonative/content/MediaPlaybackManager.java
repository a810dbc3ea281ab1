package com.syrovia.wtonative.content;

import android.app.Activity;

import com.syrovia.wtonative.content.delegates.IPlayable;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the one media content that has the focus. Focusing another content pauses and releases
 * the previous one, so only one media sounds at a time. When an activity pauses, the focus content
 * is paused unless it continues playing in the background. Calls may come from executor threads.
 */
@Singleton
public class MediaPlaybackManager {

    private IPlayableContent _focusContent;
    private boolean _continuePlayingInBackground;

    @Inject
    public MediaPlaybackManager(ActivityLifecycleService activityLifecycleService) {
        if (activityLifecycleService != null) {
            activityLifecycleService.getActivityPausedSignal().add(new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity activity) {
                    IPlayableContent content;
                    synchronized (MediaPlaybackManager.this) {
                        content = _continuePlayingInBackground ? null : _focusContent;
                    }
                    if (content != null) {
                        content.getPlayDelegate().pause();
                    }
                }
            });
        }
    }

    public synchronized IPlayableContent getFocusContent() {
        return _focusContent;
    }

    /**
     * Focusing the content that already has the focus only updates its background flag.
     */
    public void setFocusContent(IPlayableContent content, boolean continuePlayingInBackground) {
        IPlayableContent previous;
        synchronized (this) {
            previous = _focusContent;
            _focusContent = content;
            _continuePlayingInBackground = continuePlayingInBackground;
        }
        if (previous != null && previous != content) {
            DpsLog.d(DpsLogCategory.AUDIO, "Media focus moved; stopping the previous media");
            IPlayable playable = previous.getPlayDelegate();
            playable.pause();
            playable.release();
        }
    }
}
