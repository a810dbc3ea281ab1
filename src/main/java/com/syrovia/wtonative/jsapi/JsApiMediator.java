package com.syrovia.wtonative.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.utils.Version;
import com.syrovia.wtonative.utils.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JsApi class
 * - Provide communication with web layer
 */
public class JsApiMediator {
    /**
     * Name where bridge is mapped to
     */
    public static final String JS_NAME = "_adobedps_native_bridge";

    public static int MESSAGE_CHUNK_SIZE = 1048576; // 2^20

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    AuthenticationApi _authenticationApi;
    
    @Inject
    LibraryApi _libraryApi;
    
    @Inject
    TransactionApi _transactionApi;

    @Inject
    DialogApi _dialogApi;

    @Inject
    DeviceApi _deviceApi;

    private Map<String, JsApiService> _services = new HashMap<String, JsApiService>();
    private String _bridgeLocation = null;
    private Version _apiVersion = null;
    private String _apiId = null;
    private Boolean _canSendPartialInput = null;

    private WebView _webView;

    public JsApiMediator(WebView webView) {
        super();
        _webView = webView;
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _services.put(_authenticationApi.getName(), _authenticationApi);
        _services.put(_libraryApi.getName(), _libraryApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
    }

    /**
     * Input method
     * - Gets JSON from web layer
     * - Trigger by the event the bridge sims loaded - bridge initialized
     * - or an action (actions list) from the viewer to execute in native code
     */
    @JavascriptInterface
    public void out(String data) {
        try {
            JSONTokener tokener = new JSONTokener(data);
            Object value = tokener.nextValue();
            if(value instanceof JSONArray) {
                // Multiple JSONObjects are inserted into an array
                JSONArray dataArray = (JSONArray)value;
                int dataLength = dataArray.length();

                for(int i=0; i < dataLength; i++) {
                    processJson(dataArray.getJSONObject(i));
                }
            } else if(value instanceof JSONObject) {
                // Single request to sent
                processJson((JSONObject)value);
            }
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", data);
        }
    }

    public void sendJsonUpdate(JSONObject json, String apiName) {
        try {
            json.put("path", apiName);
            JSONArray array = new JSONArray();
            array.put(json);
            sendToBridge(array, "_update");
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * After loading viewer web layer, hub say API version by "LibraryAPIReady" event
     * and we need say to viewer what API is supported
     */
    private void initializeServices() {
        JSONArray serviceList = new JSONArray();

        for (JsApiService service : _services.values()) {
            JSONObject service_init = service.activate(this);
            if (service_init != null) {
                serviceList.put(service_init);
            }
        }

        sendToBridge(serviceList, "_initialize");
    }

    /**
     * Deactivates all registered services
     */
    private void deactivateServices() {
        for (JsApiService service : _services.values()) {
            service.deactivate(this);
        }
    }

    /**
     * Process messages from bridge
     *  - 'BridgeInitialized'
     *  - 'LibraryAPIReady'
     *  - 'LibraryAPIActions'
     */
    private void processJson(JSONObject message) throws JSONException {
        JSONObject event = message.getJSONObject("event");

        String eventType = event.getString("type");

        // First stage
        // When bridge is initialized then agreate API version and id
        if(eventType.equals("BridgeInitialized")) {
            // Store bridge locaton
            _bridgeLocation = event.getString("bridgeLocation");
        } else if(eventType.equals("LibraryAPIReady")) {
            // When AP is sent we can initialize services
            _apiVersion = Version.fromString(event.getString("version"));
            _apiId = event.getString("id");

            DpsLog.v(DpsLogCategory.JS_BRIDGE, "LibraryAPIReady: version: %s id: %s", _apiVersion, _apiId);

            initializeServices();
        } else if(eventType.equals("LibraryAPIActions")) {
            JSONArray actions = event.getJSONArray("actions");
            int numActions = actions.length();
            for(int i=0; i < numActions; i++) {
                JsApiAction action = new JsApiAction(actions.getJSONObject(i));
                if (_services.containsKey(action.getDestination())) {
                    _services.get(action.getDestination()).processAction(action);
                }
            }
        }
    }

    private boolean canSendPartialInput() {
        if(_canSendPartialInput == null) {
            _canSendPartialInput = _apiVersion.compareTo(new Version(1, 0)) > 0;
        }
        return _canSendPartialInput;
    }

    private void sendToBridge(JSONArray json, String endPoint) {

        final String messageString = json.toString();
        int messageStringLength = messageString.length();

        if(!canSendPartialInput() || messageStringLength <= MESSAGE_CHUNK_SIZE) {
            // Download all Json in one message
        }

        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _webView.loadUrl(String.format(Locale.US, "javascript:%s.input(%s,'%s')",  _bridgeLocation, messageString, endPoint));
            }
        });
    }
}
