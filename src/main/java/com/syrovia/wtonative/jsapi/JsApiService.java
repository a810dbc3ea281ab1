package com.syrovia.wtonative.jsapi;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service the HTML library reaches through the bridge. The mediator that activated it last is
 * the one its updates go through; actions with the "call" action go to call().
 */
public abstract class JsApiService {

    protected static final String CALL_ACTION = "call";

    private volatile JsApiMediator _mediator = null;

    public abstract String getName();

    public JSONObject activate(JsApiMediator mediator) {
        _mediator = mediator;
        return onActivate();
    }

    public void deactivate(JsApiMediator mediator) {
        if (_mediator == mediator) {
            _mediator = null;
        }
    }

    /**
     * @return the service's part of the bridge's "_initialize" message.
     */
    public JSONObject onActivate() {
        return getInitJson();
    }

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

    protected void call(JsApiAction action) {
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "%s has no methods to call", getName());
    }

    public void processAction(JsApiAction action) {
        if (CALL_ACTION.equals(action.action)) {
            call(action);
        } else {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unsupported action %s on %s", action.action, action.path);
        }
    }

    /**
     * Sends the update to the library's "_update" end point, with this service's path.
     */
    public void sendUpdate(JSONObject update) {
        JsApiMediator mediator = _mediator;
        if (mediator != null) {
            mediator.sendJsonUpdate(update, getName());
        }
    }
}
