package com.syrovia.wtonative.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.syrovia.wtonative.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {

    @Inject
    public AlertUtils() {
    }

    /**
     * @return a builder for an alert over the activity in front, or null when no activity is.
     */
    public AlertDialog.Builder createAlertBuilder() {
        Activity activity = MainApplication.getCurrentActivity();
        if (activity == null) {
            return null;
        }
        return new AlertDialog.Builder(activity);
    }
}
