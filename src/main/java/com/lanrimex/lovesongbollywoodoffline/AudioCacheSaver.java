/*
 * An IntentService that saves a registered cache map to the app's private files. onStartCommand
 * puts the service in the foreground before queuing each request. onHandleIntent looks up the map
 * named by FILENAME in AudioCacheService and writes it with writeMap. reply then sends a local
 * broadcast whose action is the outcome and whose extras copy the request. AudioCacheLoader and
 * AudioCacheUpdater reuse writeMap and reply. IntentService stops itself once its queue is empty,
 * and onDestroy then removes the notification.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Writes the cache map registered under FILENAME to the app's files.
// Started as a foreground service (AudioCacheUpdater too, through this class's
// onStartCommand and onDestroy). Broadcasts carry the request's extras (FILENAME) back.
//
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 0x0ac5a7e1;

    private static final String EXTRA_FILENAME = "com.example.lovesongbollywoodoffline.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.example.lovesongbollywoodoffline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.example.lovesongbollywoodoffline.AudioCacheSaver.broadcast.ERROR";


    public AudioCacheSaver()
    {
        this("AudioCacheSaver");
    }


    /**
     * Lets a subclass name its own worker thread while inheriting the foreground and reply
     * handling.
     */
    protected AudioCacheSaver(String name)
    {
        super(name);
    }


    // Minimal notification for the cache services' foreground work
    // (on the "audio_cache" channel that AudioCacheService creates)
    //
    private static Notification buildNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setShowWhen(false)
                .build();
    }


    // Writes a map to the app's files under filename
    // (through a temporary file renamed at the end)
    //
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException
    {
        File directory = context.getFilesDir();
        File target = new File(directory, filename);
        // The temporary file sits in the target's directory, so renameTo stays on one filesystem
        // and swaps in the new content in a single step. A failure mid-write leaves the previous
        // save untouched.
        File temp = File.createTempFile("save_", ".tmp", directory);

        try {
            FileOutputStream stream = new FileOutputStream(temp);
            try {
                BufferedOutputStream out = new BufferedOutputStream(stream);
                map.writeTo(out);
                out.flush();
                // sync forces the bytes to storage before the rename publishes the file.
                stream.getFD().sync();
            }
            finally {
                stream.close();
            }

            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target.getPath());
            }
        }
        finally {
            // After a successful rename the temporary file no longer exists, so only a failed
            // write or rename leaves one to delete.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // started with startForegroundService: go foreground at once
        startForeground(NOTIFICATION_ID, buildNotification(this));

        // super queues the intent for the worker thread, which calls onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A null or unregistered name gives no map and ends in ERROR without touching storage.
        String result = BROADCAST_ERROR;

        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = BROADCAST_SAVED;
            }
            catch (IOException exc) {
                result = BROADCAST_ERROR;
            }
        }

        reply(this, result, intent);
    }


    // Broadcasts result with the request's extras
    //
    static void reply(Context context, String result, Intent request)
    {
        // An intent's categories must all appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT. putExtras copies every request extra, such as FILENAME, so a listener
        // can tell which request finished.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }


    @Override
    public void onDestroy()
    {
        // every request is handled
        stopForeground(true);

        super.onDestroy();
    }
}
