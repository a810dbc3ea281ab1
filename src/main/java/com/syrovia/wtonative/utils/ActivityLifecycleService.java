/*
 * Holds one signal created at construction; each onActivityPaused call dispatches the activity to
 * the handlers, synchronously on the calling thread.
 */
package com.syrovia.wtonative.utils;

import android.app.Activity;

import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tells listeners when one of the app's activities pauses. DpsActivity reports its pauses here.
 */
@Singleton
public class ActivityLifecycleService {
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;

    @Inject
    public ActivityLifecycleService(SignalFactory signalFactory) {
        _activityPausedSignal = signalFactory.createSignal();
    }

    /**
     * Handed out as Signal, so listeners can add and remove handlers but cannot dispatch.
     */
    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public void onActivityPaused(Activity activity) {
        _activityPausedSignal.dispatch(activity);
    }
}
