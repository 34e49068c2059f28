/*
 * Runs once per process before any screen or service. It stores the application context for
 * NetworkUtils and Playlist, and points every AudioCacheMap at one cache folder inside the app's
 * private files.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.app.Application;

import java.io.File;

/**
 * The application (manifest android:name): hands its context to the network checks and to
 * Playlist, and sets up the cache folder.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        Playlist.appContext = this;
        AudioCacheMap.setCacheDirectory(
                new File(getFilesDir(), NetworkUtils.CACHE_DIR_NAME).getAbsolutePath());
    }
}
