/*
 * Keeps one static context set by init and asks its ConnectivityManager for the active network on
 * every call.
 */
package com.ixreto.musicdjlagubarat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether a network is connected. AudioCacheService hands it the application context in onCreate.
 */
public final class ConnectivityUtil {
    private static Context context;

    private ConnectivityUtil() {
        // EMPTY
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isAvailable() {
        // Before init it reports no network.
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No active network, or one that isn't connected, both give false.
        return info != null && info.isConnected();
    }
}
