package com.lanrimex.lovesongbollywoodoffline;

import android.app.Application;

import java.io.File;

/**
 * The application (manifest android:name): sets up the network checks and the cache folder.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        AudioCacheMap.setCacheDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());
    }
}
