/*
 * Declares the calls clients make on the audio cache service. Entries are addressed by a string
 * key, and clients can set sizes, statuses and flags, look entries up, start or cancel downloads,
 * and delete entries. They can also switch or merge whole cache files and resolve local names and
 * paths. CacheStatusListener receives each status change.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.app.PendingIntent;

// What clients of the audio cache service can call.
//
public interface AudioCacheApi
{
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemSize(String key, int size);

    void setItemStatusWithSize(String key, int size, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean state);

    boolean isCacheEntryPresent(String key);

    CacheItem getCacheItem(String key);

    boolean download(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    void setCurrentCache(String filename);

    void mergeCache(String source);

    String getCacheDirectory();

    String getFilePath(String filename);

    String getLocalName(String filename);

    boolean isDownloaded(String key);

    boolean downloadIfNeeded(String filename);
}
