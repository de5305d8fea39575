/*
 * Both checks go through activeNetwork(), which asks the ConnectivityManager of the stored
 * application context for the active NetworkInfo.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for downloads and streams; answers false until init is called.
 */
public class NetworkUtils {

    private static Context appContext;

    public static void init(Context context) {
        // Keeps the application context rather than the one passed, so an Activity given here is
        // not held after it ends.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null ? manager.getActiveNetworkInfo() : null);
    }

    public static boolean isDownloadAllowed() {
        // Same test as isConnected: any connected network allows a download.
        return isConnected();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }
}
