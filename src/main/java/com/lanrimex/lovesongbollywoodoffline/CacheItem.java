/*
 * Holds one cache entry's mutable state: a status from the enum, a pinned flag, a file name and a
 * size. spare() returns a new item with status NONE and every other field at its default.
 */
package com.lanrimex.lovesongbollywoodoffline;

// One entry of the audio cache.
//
public class CacheItem
{
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.NONE;

    // true when the downloaded file is present
    public boolean pinned;

    // name of the file under the cache directory
    public String fileName;

    public int size;


    // A new empty item
    //
    public static CacheItem spare()
    {
        return new CacheItem();
    }
}
