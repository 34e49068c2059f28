/*
 * Runs as a TrackTask over one AssetFileDescriptor. doInBackground points a MediaMetadataRetriever
 * at the descriptor's byte range and hands the retriever to the inherited readMetadata, which
 * builds the TrackResult.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's own title and bitrate. The descriptor is closed when done.
 */
class AssetInfoTask extends TrackTask<AssetFileDescriptor> {

    AssetInfoTask(TrackTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track's bytes out of the packed asset file, so
            // neighbouring assets are not read.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read.
            return TrackResult.none();
        } finally {
            // Runs on success and on failure, so the retriever and the descriptor are released
            // however the read ends.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
