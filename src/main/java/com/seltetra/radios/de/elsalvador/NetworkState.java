package com.seltetra.radios.de.elsalvador;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online and whether it is on Wi-Fi, as downloads need to know. It answers
 * false until init has given it a context.
 */
public class NetworkState {

    private static Context context;

    public static void init(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    /** Whether a network connection is up */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /** Whether the connection that is up is Wi-Fi */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }
}
