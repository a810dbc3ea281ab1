package com.syrovia.wtonative.utils.concurrent;

import android.os.Handler;
import android.os.Looper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ThreadUtils() {
    }

    private boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the task at once when called on the UI thread, otherwise posts it there.
     */
    public void runOnUiThread(Runnable task) {
        if (isUiThread()) {
            task.run();
        } else {
            _uiHandler.post(task);
        }
    }
}
