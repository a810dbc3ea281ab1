package com.syrovia.wtonative.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Answers whether the device is online and tells, through its network changed signal, when the
 * connectivity changes. The changes come from a ConnectivityBroadcastReceiver registered here.
 */
@Singleton
public class NetworkUtils {
    private final ConnectivityManager _connectivityManager;
    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    @Inject
    public NetworkUtils(Context context, ConnectivityManager connectivityManager, SignalFactory signalFactory) {
        _connectivityManager = connectivityManager;
        _networkChangedSignal = signalFactory.createSignal();
        context.registerReceiver(new ConnectivityBroadcastReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * @return the active network, or null when there is none.
     */
    public NetworkInfo getNetworkInfo() {
        return _connectivityManager.getActiveNetworkInfo();
    }

    public boolean isOnline() {
        NetworkInfo networkInfo = getNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Dispatches the active network (null when offline) on every connectivity change.
     */
    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    void onNetworkChanged() {
        _networkChangedSignal.dispatch(getNetworkInfo());
    }
}
