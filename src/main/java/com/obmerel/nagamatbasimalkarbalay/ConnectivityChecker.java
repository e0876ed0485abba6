/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi. Both
 * checks get the active network from the system connectivity service, using the context stored by
 * init. Each returns false when that context, the service or the active network is missing, so
 * both return false until init has run.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and whether over Wi-Fi, from the application context that
 * init keeps when the app starts.
 */
public final class ConnectivityChecker {

    // the application context, also used by AudioCacheMap for its folder
    static Context context;

    public static void init(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = null != context ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return null != connectivityManager ? connectivityManager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return null != networkInfo && networkInfo.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return null != networkInfo && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
