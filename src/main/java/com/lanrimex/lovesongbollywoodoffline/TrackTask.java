/*
 * Base for the info tasks: a subclass looks the track up in doInBackground, and onPostExecute
 * passes the resulting TrackResult to the listener, turning null into none(). readMetadata and
 * release are shared helpers for subclasses that read files through a MediaMetadataRetriever,
 * which has to be released after use.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and hands the result to its listener on the main
 * thread, once. A cancelled task never calls its listener.
 *
 * @param <P> What the track is given as.
 */
abstract class TrackTask<P> extends AsyncTask<P, Void, TrackResult> {

    interface Listener {
        /**
         * @param result What was found, or {@link TrackResult#none()}.
         */
        void onTrackInfo(TrackResult result);
    }

    /**
     * Called at most once, from onPostExecute on the main thread.
     */
    private final Listener listener;

    TrackTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // AsyncTask runs onCancelled instead of this once the task is cancelled.
        listener.onTrackInfo(result != null ? result : TrackResult.none());
    }

    /**
     * The title and bitrate (kbps) of the retriever's file, or {@link TrackResult#none()} when it
     * has no title. An unreadable bitrate counts as 0.
     */
    static TrackResult readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A blank title ends here, so the bitrate is then never read.
        if (title == null || title.trim().length() == 0) {
            return TrackResult.none();
        }
        TrackResult result = new TrackResult(title.trim());
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // "128000" gives 128 and "1500" gives 1, since integer division truncates; a missing
            // key leaves the default 0.
            try {
                // The retriever gives bits per second.
                result.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                result.bitrate = 0;
            }
        }
        return result;
    }

    /** Releases the retriever, ignoring failures. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free.
        }
    }
}
