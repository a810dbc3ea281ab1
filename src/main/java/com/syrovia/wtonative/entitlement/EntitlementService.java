/*
 * Signs a user in against the configured entitlement origin and lists that user's entitlements.
 * signIn posts a form to the origin's "/signin" path and stores the returned token and user name
 * in the private "entitlement" preferences. getEntitlements then sends that token as the
 * Authorization header to "/entitlements" and turns the JSON array it gets back into Entitlement
 * objects. Both requests go through open, which fails when no origin is set, and read, which
 * rejects any answer but 200. Signing in and logging out change the stored token first and only
 * then notify the listeners of the authentication signal.
 */
package com.syrovia.wtonative.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrovia.wtonative.auth.AuthenticationProvider;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.entitlement.exceptions.EntitlementException;
import com.syrovia.wtonative.net.HttpUrlConnectionFactory;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The client of the entitlement service (SettingsService.ENTITLEMENT_ORIGIN): signs the user in
 * for a token and fetches the user's entitlements with it. The token and user name are kept in
 * the app's preferences, so the user stays signed in across starts.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

    /**
     * Name of the private preferences file and the two keys kept in it; logout removes both keys.
     */
    private static final String PREFERENCES = "entitlement";
    private static final String TOKEN = "token";
    private static final String USER_NAME = "userName";

    private final SettingsService _settingsService;
    private final HttpUrlConnectionFactory _connectionFactory;
    private final SharedPreferences _preferences;
    /**
     * Dispatches true after a successful sign-in and false after a signed-in user logs out.
     */
    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = new SignalFactory.SignalImpl<Boolean>();

    @Inject
    public EntitlementService(SettingsService settingsService, HttpUrlConnectionFactory connectionFactory,
                              Context context) {
        _settingsService = settingsService;
        _connectionFactory = connectionFactory;
        _preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public boolean signIn(String userName, String password) throws IOException {
        // Both values are URL-encoded as UTF-8, so a character such as '&' or '=' in a password
        // cannot split the form into extra fields.
        String form = "user=" + URLEncoder.encode(userName, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        HttpURLConnection connection = open("/signin");
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // A 401 means the name or password was refused, and then nothing is stored and no
            // signal fires. Any other answer but 200 makes read throw an IOException, which
            // reaches the caller after the connection is disconnected.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                DpsLog.d(DpsLogCategory.AUTHENTICATION, "Sign-in of %s was refused", userName);
                return false;
            }
            JSONObject response = new JSONObject(read(connection));
            // commit writes synchronously, so when the signal below fires, isAuthenticated already
            // sees the new token. A missing "token" throws JSONException before anything is
            // committed, which keeps the old values. A missing "userName" falls back to the name
            // that was typed.
            _preferences.edit()
                    .putString(TOKEN, response.getString("token"))
                    .putString(USER_NAME, response.optString("userName", userName))
                    .commit();
        } catch (JSONException e) {
            throw new IOException("Unreadable sign-in response", e);
        } finally {
            connection.disconnect();
        }
        _authenticationChangedSignal.dispatch(true);
        return true;
    }

    @Override
    public boolean isAuthenticated() {
        // Only checks that a token is stored; the service is not asked.
        return getToken() != null;
    }

    @Override
    public void logout() {
        // Read before the keys are cleared, so the signal fires only when a token was actually
        // removed.
        boolean wasAuthenticated = isAuthenticated();
        _preferences.edit().remove(TOKEN).remove(USER_NAME).commit();
        if (wasAuthenticated) {
            _authenticationChangedSignal.dispatch(false);
        }
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    public String getToken() {
        return _preferences.getString(TOKEN, null);
    }

    public String getUserName() {
        return _preferences.getString(USER_NAME, null);
    }

    /**
     * Asks the service for the entitlements it grants, with the signed-in user's token if there
     * is one.
     * @throws EntitlementException if the service could not be asked or refused the request
     */
    public List<Entitlement> getEntitlements() throws EntitlementException {
        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        String token = getToken();
        try {
            HttpURLConnection connection = open("/entitlements");
            try {
                // Without a stored token the request is sent without this header. The token is the
                // whole header value, with no scheme prefix.
                if (token != null) {
                    connection.setRequestProperty("Authorization", token);
                }
                // EntitlementException is not an IOException, so it passes the catches below
                // unchanged, once the finally has disconnected.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new EntitlementException("The entitlement service answered " + connection.getResponseCode());
                }
                JSONArray array = new JSONObject(read(connection)).getJSONArray("entitlements");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Entitlement entitlement = new Entitlement();
                    // A missing field becomes null instead of failing the whole list; an empty
                    // array gives an empty list.
                    entitlement.productId = json.optString("productId", null);
                    entitlement.type = json.optString("type", null);
                    entitlement.subscriberId = json.optString("subscriberId", null);
                    entitlement.subscriberType = json.optString("subscriberType", null);
                    entitlements.add(entitlement);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // This also covers open failing for lack of an origin, so callers have only
            // EntitlementException to handle.
            throw new EntitlementException("The entitlements could not be retrieved", e);
        } catch (JSONException e) {
            throw new EntitlementException("Unreadable entitlement response", e);
        }
        return entitlements;
    }

    private HttpURLConnection open(String path) throws IOException {
        // The path is appended as is, so an origin ending in "/api" gives ".../api/signin".
        String origin = _settingsService.getString(SettingsService.ENTITLEMENT_ORIGIN);
        if (origin == null) {
            throw new IOException("No entitlement endpoint is configured");
        }
        return _connectionFactory.createConnection(origin + path);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("The entitlement service answered " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until read returns -1 at the end of the stream. It then decodes
            // all the bytes together as UTF-8, so a character split across two chunks still
            // decodes whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
