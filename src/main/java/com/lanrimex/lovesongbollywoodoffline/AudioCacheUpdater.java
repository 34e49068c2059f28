/*
 * Accepts only SET_DOWNLOADED intents, handled on the inherited worker thread. It finds the cache
 * map by name: the map registered with AudioCacheService, else the saved file, else a new empty
 * map. It then records the download's file name, pins the key, sets it to DOWNLOADED and writes
 * the whole map back with AudioCacheSaver.writeMap. Each accepted request is answered with a SAVED
 * or ERROR broadcast.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download in a cache that is not the current one:
// marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves it.
// Started as a foreground service, as AudioCacheSaver is, whose foreground and
// reply code it shares. Broadcasts carry the request's extras back.
//
public class AudioCacheUpdater extends AudioCacheSaver
{
    private static final String ACTION_SET_DOWNLOADED = "com.example.lovesongbollywoodoffline.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.lovesongbollywoodoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.example.lovesongbollywoodoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.example.lovesongbollywoodoffline.extra.PATH";

    private static final String BROADCAST_SAVED = "com.example.lovesongbollywoodoffline.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.example.lovesongbollywoodoffline.AudioCacheUpdater.broadcast.ERROR";


    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents with another action are dropped without any reply broadcast.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;

        try {
            // the registered map of that name, else its file (or a new map)
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                }
                catch (FileNotFoundException exc) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            // Only the last path segment is kept, because the map resolves names under its shared
            // cache directory; for example, .../cache/song_2.mp3 is stored as song_2.mp3.
            map.setTargetFile(key, new File(path).getName());
            map.setAvailable(key, true);
            // The status is set last because setStatus notifies the map's statusListener, which
            // then finds the name and the pinned flag already in place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            // A registered map is written too, so the saved file follows the map held in memory.
            AudioCacheSaver.writeMap(this, filename, map);
            result = BROADCAST_SAVED;
        }
        catch (IOException exc) {
            result = BROADCAST_ERROR;
        }

        reply(this, result, intent);
    }
}
