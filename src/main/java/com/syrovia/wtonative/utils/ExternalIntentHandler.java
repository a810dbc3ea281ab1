package com.syrovia.wtonative.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands links to the apps outside the viewer, such as the browser.
 */
@Singleton
public class ExternalIntentHandler {

    @Inject
    public ExternalIntentHandler() {
    }

    /**
     * @return false when the url is empty or no app can open it.
     */
    public boolean openUrl(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            DpsLog.w(DpsLogCategory.ACTIVITY, "No app opens %s", url);
            return false;
        }
    }
}
