/*
 * Static connectivity check that needs no Context from the caller.
 */
package com.norverex.dangdutorgen;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Asks the platform whether the active network is connected. The call takes no Context, so
     * the process's application is asked for the ConnectivityManager.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both read as unavailable. A
        // network that is still connecting also gives false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
