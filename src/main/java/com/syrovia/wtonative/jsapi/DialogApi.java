/*
 * Lets the web layer open a URL in WebViewActivity as the dialogService. Its init message carries
 * only the service path, and call handles the open method by starting that activity from whatever
 * activity is current.
 */
package com.syrovia.wtonative.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.WebViewActivity;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {

    protected static final String API_NAME = "dialogService";

    @Inject
    public DialogApi() {
        super();
    }

    @Override
    public String getName() {
        return API_NAME;
    }

    @Override
    protected JSONObject getInitJson() {
        try {
            JSONObject message = new JSONObject();
            message.put("path", getName());
            return message;
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            return null;
        }
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // A missing method or url key throws JSONException and lands in the catch below; any
            // other method only logs a warning.
            if (action.data.getString("method").equals("open")) {
                openUrl(action.data.getString("url"));
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private void openUrl(String url) {
        // With no current activity the URL is dropped and only an error is logged.
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            // Open URL in WebViewActivity
            Intent intent = new Intent(currentActivity, WebViewActivity.class);
            // The URL is passed unchanged, under the extra name url.
            intent.putExtra("url", url);

            // Bring an existing instance to the front instead of creating another one
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
