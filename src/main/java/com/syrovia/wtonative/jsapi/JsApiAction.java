/*
 * Wraps one web-layer action; action, path and data must all be present, or the constructor throws
 * JSONException.
 */
package com.syrovia.wtonative.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {

    public final String action;
    public final String path;
    public final JSONObject data;

    private static final Pattern _pathPattern = Pattern.compile("\\.");

    public JsApiAction(JSONObject json) throws JSONException {
        action = json.getString("action");
        path = json.getString("path");
        data = json.getJSONObject("data");
    }

    public String getDestination() {
        // Example: "deviceService.x" gives "deviceService"; a path without dots is returned whole.
        return _pathPattern.split(path)[0];
    }
}
