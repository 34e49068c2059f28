/*
 * Reads a remote file's embedded metadata with a MediaMetadataRetriever on the background thread,
 * returns readMetadata's result and releases the retriever on every path.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's own title and bitrate from its URL.
 */
class UrlInfoTask extends TrackTask<String> {

    UrlInfoTask(TrackTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one for network URLs; the empty map adds no
            // headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // Unreachable or unreadable file.
            return TrackResult.none();
        } finally {
            release(retriever);
        }
    }
}
