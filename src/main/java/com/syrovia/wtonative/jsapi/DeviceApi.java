/*
 * Reports device and network facts to the web layer as the deviceService. getInitJson gathers a
 * one-time snapshot of id, name, OS, purchasing and network state. onActivate then adds a handler
 * to the network-changed signal, which pushes only the online flag and network type through
 * sendUpdate whenever connectivity changes.
 */
package com.syrovia.wtonative.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.purchasing.PurchasingServiceFactory;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.DeviceUtils;
import com.syrovia.wtonative.utils.NetworkType;
import com.syrovia.wtonative.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DeviceApi extends JsApiService {

    protected static final String API_NAME = "deviceService";

    protected static final String DEVICE_ID_KEY = "deviceId";
    protected static final String DEVICE_NAME_KEY = "deviceName";
    protected static final String IS_PURCHASING_ENABLED_KEY = "isPurchasingEnabled";
    protected static final String IS_ONLINE_KEY = "isOnline";
    protected static final String NETWORK_TYPE_KEY = "networkType";
    protected static final String OS_KEY = "os";
    protected static final String ANDROID_PREFIX = "Android";
    protected static final String OMNITURE_VISITOR_ID_KEY = "omnitureVisitorId";

    DeviceUtils _deviceUtils;

    NetworkUtils _networkUtils;

    PurchasingServiceFactory _purchasingServiceFactory;

    /**
     * Set on activation; holds the handler most recently added to the network-changed signal.
     */
    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

    @Inject
    DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory) {
        super();

        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    @Override
    public String getName() {
        return API_NAME;
    }

    @Override
    protected JSONObject getInitJson() {
        try {
            JSONObject message = new JSONObject();
            JSONObject update = new JSONObject();

            message.put("path", getName());
            update.put(DEVICE_ID_KEY, _deviceUtils.getDeviceId());
            // The OS is reported as the Android prefix, one space, then the platform release
            // string.
            update.put(OS_KEY, ANDROID_PREFIX + " " + Build.VERSION.RELEASE);
            update.put(DEVICE_NAME_KEY, _deviceUtils.getDeviceName());

            // Purchasing counts as enabled whenever the factory returns any service, and as
            // disabled when it returns null.
            update.put(IS_PURCHASING_ENABLED_KEY, _purchasingServiceFactory.getPurchasingService() != null);
            update.put(IS_ONLINE_KEY, _networkUtils.isOnline());
            update.put(NETWORK_TYPE_KEY, NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());

            // This second key carries the same device id as deviceId.
            update.put(OMNITURE_VISITOR_ID_KEY, _deviceUtils.getDeviceId());

            message.put("update", update);
            return message;
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // Returns null when any put fails, so a partial snapshot is never returned.
            return null;
        }
    }

    @Override
    public JSONObject onActivate() {

        _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
            @Override
            public void onDispatch(NetworkInfo networkInfo) {
                JSONObject message = new JSONObject();
                JSONObject update = new JSONObject();
                // A null NetworkInfo counts as offline, so getNetworkType is only called with
                // connected info, and an offline state always reports UNKNOWN.
                boolean isOnline = networkInfo != null && networkInfo.isConnected();
                try {
                    update.put(NETWORK_TYPE_KEY, isOnline ? NetworkType.getNetworkType(networkInfo).toString() : NetworkType.UNKNOWN.toString());
                    update.put(IS_ONLINE_KEY, isOnline);
                    message.put("update", update);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }

                // Sent outside the try, so a failed put still sends whatever keys were added
                // before it.
                sendUpdate(message);
            }
        };
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        return super.onActivate();
    }
}
