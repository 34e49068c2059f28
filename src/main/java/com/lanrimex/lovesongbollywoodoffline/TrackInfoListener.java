package com.lanrimex.lovesongbollywoodoffline;

/**
 * Receives a track's artist, album and year.
 */
interface TrackInfoListener {
    /**
     * @param info The info found, possibly {@code null}.
     */
    void onInfo(TrackInfo info);
}
