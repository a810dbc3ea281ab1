/*
 * Reads the device's id, its name and its current orientation from the app context, and sets an
 * activity's requested orientation from the orientations that the content supports.
 */
package com.syrovia.wtonative.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import com.syrovia.wtonative.foliomodel.SupportedOrientations;
import com.syrovia.wtonative.model.Orientation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils {
    private final Context _context;

    @Inject
    public DeviceUtils(Context context) {
        _context = context;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceName() {
        // Joins the two build fields with one space, for example manufacturer "A" and model "B"
        // give "A B".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public Orientation getCurrentOrientation() {
        int orientation = _context.getResources().getConfiguration().orientation;
        // Every configuration value other than landscape, including an undefined one, maps to
        // PORTRAIT.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * Locks the activity to the one orientation the content supports; otherwise the sensor
     * decides.
     */
    public void setRequestedOrientation(Activity activity, SupportedOrientations supportedOrientations) {
        if (supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // Any other value, null included, clears a lock set earlier, so the activity can
            // rotate again.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
