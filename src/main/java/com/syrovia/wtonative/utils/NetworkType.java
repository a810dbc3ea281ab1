/*
 * Maps Android's network info onto four coarse kinds. Null info means there is no active network.
 * Null, and any transport other than Wi-Fi, mobile or Ethernet (Bluetooth or VPN, for example),
 * becomes UNKNOWN.
 */
package com.syrovia.wtonative.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of a network connection, as reported to the library's JavaScript.
 */
public enum NetworkType {
    WIFI,
    MOBILE,
    ETHERNET,
    UNKNOWN;

    public static NetworkType getNetworkType(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return UNKNOWN;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return ETHERNET;
            default:
                return UNKNOWN;
        }
    }
}
