/*
 * Static helpers read one process-wide application context, which init stores in a volatile field
 * so that worker threads see it. Every check first copies the field into a local, and before init
 * they all answer false. isCacheEnabled also creates the cache folder as a side effect, and the
 * network checks go through ConnectivityManager's active network.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and cache checks without a Context parameter; AudioApplication hands over the
 * application context at start. Safe to call from background threads.
 */
final class NetworkUtils {

    /**
     * The cache folder in the app's files dir, which AudioApplication gives to AudioCacheMap.
     */
    static final String CACHE_DIR_NAME = "audio_cache";

    private static volatile Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // Storing the application context instead of the given one keeps no Activity alive.
        appContext = context.getApplicationContext();
    }

    /**
     * True when a context is set and the cache directory exists or can be made.
     */
    static boolean isCacheEnabled() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        File dir = new File(context.getFilesDir(), CACHE_DIR_NAME);
        // mkdirs also creates missing parent folders and returns false when the folder cannot be
        // made.
        return dir.isDirectory() || dir.mkdirs();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // A connected mobile network gives false here but true in isNetworkAvailable.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isDownloadManagerAvailable() {
        Context context = appContext;
        // Only checks that the system service exists; it does not query its state.
        return context != null && context.getSystemService(Context.DOWNLOAD_SERVICE) != null;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
