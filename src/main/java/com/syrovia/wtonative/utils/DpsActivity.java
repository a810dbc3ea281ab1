package com.syrovia.wtonative.utils;

import android.app.Activity;

import com.syrovia.wtonative.MainApplication;

/**
 * Base of the app's activities. The activity in front is known to
 * MainApplication.getCurrentActivity() from its onResume to its onPause, and every pause is
 * reported to the ActivityLifecycleService.
 */
public abstract class DpsActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Another activity may already have resumed and taken its place.
        if (MainApplication.getCurrentActivity() == this) {
            MainApplication.setCurrentActivity(null);
        }
        MainApplication.getApplication().getApplicationGraph().get(ActivityLifecycleService.class).onActivityPaused(this);
    }
}
