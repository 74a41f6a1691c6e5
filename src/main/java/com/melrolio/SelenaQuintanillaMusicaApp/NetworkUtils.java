package com.melrolio.SelenaQuintanillaMusicaApp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The checks that the screens make before they keep or fetch offline copies of tracks.
 */
public final class NetworkUtils {

    /** Set by AudioCacheService when it starts, since the screens' checks take no context. */
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Whether offline copies can be kept and read: they live on the app's external storage. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether a queued download may start: the device is connected to a network. */
    public static boolean isDownloadAllowed() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
