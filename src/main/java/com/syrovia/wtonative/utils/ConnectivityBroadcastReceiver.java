package com.syrovia.wtonative.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrovia.wtonative.MainApplication;

import javax.inject.Inject;

/**
 * Passes connectivity changes on to NetworkUtils, which dispatches its network changed signal.
 * NetworkUtils registers one at runtime; it takes the shared NetworkUtils from the graph when
 * the first change arrives.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    @Inject NetworkUtils _networkUtils;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (_networkUtils == null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
        _networkUtils.onNetworkChanged();
    }
}
