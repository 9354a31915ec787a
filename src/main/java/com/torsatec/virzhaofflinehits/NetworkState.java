package com.torsatec.virzhaofflinehits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the ConnectivityManager whether the device can reach the network.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /** True when the active network is connected. */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = AppContext.get();
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
