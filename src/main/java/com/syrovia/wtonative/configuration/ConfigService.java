package com.syrovia.wtonative.configuration;

import android.net.Uri;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Client of the configuration service, which names the service endpoints of an account:
 * GET {configOrigin}?accountId=A&integratorId=I answers {"endpoints":{"origin":URL,...}}.
 */
@Singleton
public class ConfigService {
    private final HttpUtils _httpUtils;
    private volatile boolean _hasRetrievedEndpoints;

    @Inject
    public ConfigService(HttpUtils httpUtils) {
        _httpUtils = httpUtils;
    }

    public boolean hasRetrievedEndpoints() {
        return _hasRetrievedEndpoints;
    }

    /**
     * Asks the configuration service for the endpoints of the viewer role. Parameters that are
     * null are left out of the request.
     *
     * @return the endpoints, or null when the call failed; then hasRetrievedEndpoints() stays false.
     */
    public ViewerRoleResponse getViewerRoleEndpoints(String configOrigin, String accountId, String integratorId, String viewerVersion) {
        if (configOrigin == null) {
            DpsLog.w(DpsLogCategory.CONFIG, "[Configuration Service] : no service origin is set");
            return null;
        }
        Uri.Builder uri = Uri.parse(configOrigin).buildUpon();
        appendParameter(uri, "accountId", accountId);
        appendParameter(uri, "integratorId", integratorId);
        appendParameter(uri, "viewerVersion", viewerVersion);
        String url = uri.build().toString();
        try {
            JSONObject endpoints = new JSONObject(_httpUtils.getString(url)).getJSONObject("endpoints");
            ViewerRoleResponse response = new ViewerRoleResponse();
            Iterator<String> keys = endpoints.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                response.endpoints.put(key, endpoints.isNull(key) ? null : endpoints.getString(key));
            }
            _hasRetrievedEndpoints = true;
            return response;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.CONFIG, e, "[Configuration Service] : request failed: %s", url);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.CONFIG, e, "[Configuration Service] : bad answer from %s", url);
        }
        return null;
    }

    private static void appendParameter(Uri.Builder uri, String name, String value) {
        if (value != null) {
            uri.appendQueryParameter(name, value);
        }
    }

    public static class ViewerRoleResponse {
        /** Endpoint URLs by the service's names: edge, origin, entitlement, exploded_content, external_signin. */
        public final Map<String, String> endpoints = new HashMap<String, String>();
    }
}
