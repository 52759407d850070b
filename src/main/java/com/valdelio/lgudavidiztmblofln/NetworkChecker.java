/*
 * Static check that the active network is connected, usable only after setContext has stored a
 * context.
 */
package com.valdelio.lgudavidiztmblofln;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the context in
 * onCreate.
 */
public class NetworkChecker {
    private static Context context;

    static void setContext(Context context) {
        // Only the application context is kept, so the static field does not hold on to the
        // calling service.
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        // Before setContext runs, this always answers false.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
