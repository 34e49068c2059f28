/*
 * An IntentService that loads a saved cache map on its worker thread. onHandleIntent takes the
 * file name from the intent, readMap parses that file from the app's private files into a fresh
 * AudioCacheMap, and on success the map is registered with AudioCacheService under the same name.
 * Every request ends with one local broadcast through AudioCacheSaver.reply, whose action is
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. The stopped flag carries onDestroy's signal to the
 * worker's check after the read.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads a saved cache map from the app's files and registers it
// with AudioCacheService under its file name.
// Broadcasts carry the request's extras (FILENAME, MERGE_AND_DELETE) back.
//
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.example.lovesongbollywoodoffline.extra.FILENAME";

    private static final String BROADCAST_LOADED = "com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.ERROR";

    // set when the service is stopped while it works
    private volatile boolean stopped;


    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }


    // Reads the map saved in the app's files under filename
    // (FileNotFoundException when there is none)
    //
    static AudioCacheMap readMap(Context context, String filename) throws IOException
    {
        File file = new File(context.getFilesDir(), filename);
        // isFile also rejects a directory of that name, so a missing file and a directory are both
        // reported as FILE_NOT_FOUND.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }

        // The limit is the service default and no delete listener is attached. A file with more
        // entries than the limit keeps only the last ones read, and the files of the dropped
        // entries are deleted during the read.
        AudioCacheMap map = new AudioCacheMap(
                AudioCacheService.getDefaultCacheSize(),
                null);

        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            map.readFrom(in);
        }
        finally {
            // Closed in finally, so the file is released even when readFrom throws partway
            // through.
            in.close();
        }
        return map;
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;

        if ((filename == null) || (filename.length() == 0)) {
            result = BROADCAST_ERROR;
        }
        else {
            try {
                AudioCacheMap map = readMap(this, filename);
                // Checked only after the read, which itself is not interrupted; a service
                // destroyed meanwhile does not register its map.
                if (stopped) {
                    result = BROADCAST_CANCELLED;
                }
                else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = BROADCAST_LOADED;
                }
            }
            catch (FileNotFoundException exc) {
                result = BROADCAST_FILE_NOT_FOUND;
            }
            catch (IOException exc) {
                // Any other read failure, including a truncated file (EOFException is an
                // IOException), is reported as ERROR.
                result = BROADCAST_ERROR;
            }
        }

        AudioCacheSaver.reply(this, result, intent);
    }


    @Override
    public void onDestroy()
    {
        // volatile lets the worker thread see a flag set here on the main thread.
        stopped = true;
        super.onDestroy();
    }
}
