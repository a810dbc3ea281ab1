/*
 * Exposes the user's sign-in state to the web layer as the authenticationService. The initial
 * message and each later change share the update shape built by getUpdateJson. Changes come from a
 * handler that onActivate adds to the provider's authentication-changed signal, and they are
 * pushed with sendUpdate. Incoming call actions can ask for the sign-in screen, which opens only
 * when the user is not yet authenticated and the current activity is a LibraryActivity.
 */
package com.syrovia.wtonative.jsapi;

import android.app.Activity;

import com.syrovia.wtonative.LibraryActivity;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.auth.AuthenticationProvider;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.entitlement.EntitlementService;
import com.syrovia.wtonative.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService {

    /**
     * Returned by getName; the mediator keys its service map by this name and routes actions whose
     * path starts with it.
     */
    protected static final String API_NAME = "authenticationService";
    protected static final String TOKEN_KEY = "token";
    protected static final String IS_USER_AUTHENTICATED_KEY = "isUserAuthenticated";
    protected static final String USERNAME_KEY = "userName";
    protected static final String PASSWORD_KEY = "password";

    private AuthenticationProvider _authenticationProvider;

    private Signal.Handler<Boolean> _authenticationChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        super();
        this._authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName() {
        return API_NAME;
    }

    @Override
    public JSONObject onActivate() {

        // Subscribe to authentication changes
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isAuthenticated) {
                try {
                    // Change updates pass a null path, and because org.json removes a key that is
                    // put with null, these messages carry no path field.
                    sendUpdate(getUpdateJson(null, isAuthenticated));
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        try {
            // The initial message uses the service name as its path, unlike change updates.
            return getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            return null;
        }
    }

    @Override
    protected void call(JsApiAction action) {
        // Sign-in is only shown when the user is not authenticated yet
        try {
            // A missing method key throws JSONException and is logged as a warning; methods other
            // than displaySignIn are ignored.
            if (action.data.getString("method").equals("displaySignIn")) {
                if (!_authenticationProvider.isAuthenticated()) {
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity instanceof LibraryActivity) {
                        // showAuthentication is posted to the activity's UI thread, so it runs
                        // there whichever thread delivers the action.
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((LibraryActivity) currentActivity).showAuthentication();
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE,e, "Method not found on call action");
        }
    }

    private JSONObject getUpdateJson(String path, boolean isAuthenticated) throws JSONException {
        JSONObject message = new JSONObject();
        JSONObject update = new JSONObject();

        String userName = null;
        String token = null;
        // Token and user name are read only when the provider is also an EntitlementService;
        // otherwise both stay null and, because a null put removes the key, the update holds only
        // isUserAuthenticated.
        if (_authenticationProvider instanceof EntitlementService) {
            EntitlementService entitlementService = (EntitlementService) _authenticationProvider;

            token = entitlementService.getToken();
            userName = entitlementService.getUserName();
        }

        message.put("path", path);
        update.put(IS_USER_AUTHENTICATED_KEY, isAuthenticated);
        update.put(TOKEN_KEY, token);
        update.put(USERNAME_KEY, userName);
        message.put("update", update);

        return message;
    }
}
