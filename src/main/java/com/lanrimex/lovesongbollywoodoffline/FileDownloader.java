/*
 * An IntentService worker handles download requests one at a time: onHandleIntent picks the final
 * path and announces DOWNLOADING, then download streams the response into a .part file beside it,
 * reports progress at most every 500 ms and renames the file into place. Each request ends with
 * exactly one DOWNLOADED, CANCELLED or ERROR broadcast. Cancelling is split across threads:
 * onStartCommand adds the uri to a concurrent set at once on the main thread, the copy loop checks
 * that set before every write, and the queued cancel intent removes the uri when the worker
 * reaches it.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Downloads files one at a time and reports through local broadcasts.
// Every broadcast carries the request's extras back, TO_PATH being the final path.
//
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.example.lovesongbollywoodoffline.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.example.lovesongbollywoodoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.example.lovesongbollywoodoffline.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.example.lovesongbollywoodoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.example.lovesongbollywoodoffline.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.example.lovesongbollywoodoffline.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.example.lovesongbollywoodoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.lovesongbollywoodoffline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.lovesongbollywoodoffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.example.lovesongbollywoodoffline.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.lovesongbollywoodoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.lovesongbollywoodoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.lovesongbollywoodoffline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.lovesongbollywoodoffline.extra.ERROR_MESSAGE";

    /**
     * In milliseconds: 15 s to connect and 30 s of silence per read before a
     * SocketTimeoutException, which ends as an ERROR broadcast.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Minimum gap in ms between two progress broadcasts, measured on elapsedRealtime.
     */
    private static final long PROGRESS_INTERVAL = 500;

    // uris whose download is cancelled (set on the main thread, cleared when
    // the cancel intent reaches the worker, after every earlier request)
    private final Set<String> cancelled =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set in onCreate, which runs before any intent is delivered.
     */
    private LocalBroadcastManager broadcastManager;


    public FileDownloader()
    {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    // Flags cancelled uris at once, before the request queue gets to them
    //
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread, so a download already copying on the worker sees the flag
        // at its next chunk.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelled.add(uri);
            }
        }

        // the cancel intent is queued too, so the service stops
        // only once every request is handled
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        String uri = intent.getStringExtra(EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (uri != null) {
                // By now every request queued before this cancel has been handled, so the flag is
                // dropped; a later request for the same uri downloads normally.
                cancelled.remove(uri);
            }
            return;
        }

        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // Without OVERWRITE an existing file is kept and the download goes to a numbered name.
        // That name is chosen when the request is handled, not when it was queued.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && (path != null)) {
            path = getFreePath(path);
        }

        // This is checked after the path is chosen so that the CANCELLED broadcast already carries
        // the final path; nothing is downloaded.
        if ((uri != null) && cancelled.contains(uri)) {
            broadcast(BROADCAST_CANCELLED, intent, path);
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, intent, path);

        File target = new File(path);
        // Writing to a .part file leaves the target untouched until the whole body has arrived.
        File temp = new File(path + ".part");
        try {
            if (download(intent, uri, target, temp, path)) {
                broadcast(BROADCAST_DOWNLOADED, intent, path);
            }
            else {
                // false means a cancel arrived during the copy, so the partial file is removed.
                temp.delete();
                broadcast(BROADCAST_CANCELLED, intent, path);
            }
        }
        catch (IOException exc) {
            // Covers network, HTTP status, content-type and rename failures alike; the message may
            // be null when the exception carried none.
            temp.delete();

            Intent broadcast = createBroadcast(BROADCAST_ERROR, intent, path);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, exc.getMessage());
            broadcastManager.sendBroadcast(broadcast);
        }
    }


    // Downloads uri into temp, then renames it to target.
    // Returns false when cancelled.
    //
    private boolean download(Intent request, String uri, File target, File temp, String path) throws IOException
    {
        // A malformed uri throws MalformedURLException, which is an IOException and so ends as an
        // ERROR broadcast.
        URLConnection connection = new URL(uri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);

        String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }

        try {
            connection.connect();

            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                // Only codes of 400 and up are errors; any other code goes on to read the body.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage());
                }
            }

            // refuse the unacceptable content types
            //
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Example: a Content-Type of "text/HTML; charset=utf-8" becomes "text/html" and is
            // refused when the list holds "text/html" in any letter case.
            if ((contentType != null) && (unacceptable != null)) {
                String mime = contentType;
                int semicolon = mime.indexOf(';');
                if (semicolon >= 0) {
                    mime = mime.substring(0, semicolon);
                }
                mime = mime.trim().toLowerCase(Locale.US);
                for (String type : unacceptable) {
                    if (mime.equals(type.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mime);
                    }
                }
            }

            long total = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    // A missing or unparsable Content-Length leaves total at 0, which PROGRESS
                    // receivers get as the total.
                    total = Long.parseLong(length.trim());
                }
                catch (NumberFormatException exc) {
                    total = 0;
                }
            }

            File directory = target.getParentFile();
            if (directory != null) {
                // Creates missing parent folders; the result is not checked, and a failure shows
                // up when the .part file cannot be opened.
                directory.mkdirs();
            }

            long done = 0;
            long lastReport = SystemClock.elapsedRealtime();
            byte[] buffer = new byte[16384];

            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    int count;
                    // The cancel check comes after a read returns, so a read that is waiting on
                    // the network delays it by up to the read timeout.
                    while ((count = in.read(buffer)) != -1) {
                        if ((uri != null) && cancelled.contains(uri)) {
                            // Returning here still runs both finally blocks, which close the
                            // streams and disconnect.
                            return false;
                        }

                        out.write(buffer, 0, count);
                        done += count;

                        long now = SystemClock.elapsedRealtime();
                        // Example: with chunks arriving every 100 ms, about one PROGRESS broadcast
                        // goes out per five chunks.
                        if (now - lastReport >= PROGRESS_INTERVAL) {
                            lastReport = now;
                            sendProgress(request, path, done, total);
                        }
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }

            // Catches a cancel that arrived after the last chunk was read.
            if ((uri != null) && cancelled.contains(uri)) {
                return false;
            }

            // When the size was unknown the final report uses done as the total, for example
            // 5000000 of 5000000, so receivers can show that the download is complete.
            sendProgress(request, path, done, (total > 0) ? total : done);

            // With OVERWRITE the old file is removed just before the rename, so it stays usable
            // until the download has finished.
            if (target.exists()) {
                target.delete();
            }
            // A failed rename leaves the temp file behind, and onHandleIntent deletes it.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + path);
            }
            return true;
        }
        finally {
            // Releases the HTTP connection on every exit, including exceptions and cancels.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }


    // The path itself when free, else the first free name_N.ext beside it
    //
    private static String getFreePath(String path)
    {
        File file = new File(path);
        // A path that is free is returned unchanged.
        if (!file.exists()) {
            return path;
        }

        String name = file.getName();
        int counter = 1;
        // The counter starts at 1 and rises until a numbered name beside the original is free; if
        // the names for 1 and 2 exist, the name for 3 is returned.
        do {
            // Only the final name is checked here, not its .part file.
            file = new File(file.getParentFile(), AudioCacheMap.numberedName(name, counter));
            counter++;
        } while (file.exists());

        return file.getPath();
    }


    private void sendProgress(Intent request, String path, long done, long total)
    {
        Intent broadcast = createBroadcast(BROADCAST_PROGRESS, request, path);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, done);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcast);
    }


    private Intent createBroadcast(String action, Intent request, String path)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a receiver can match a broadcast to its request by any
        // extra that was sent.
        broadcast.putExtras(request);
        // Replaces the request's TO_PATH with the path actually used, which differs when a
        // numbered name was chosen.
        broadcast.putExtra(EXTRA_TO_PATH, path);
        return broadcast;
    }


    private void broadcast(String action, Intent request, String path)
    {
        broadcastManager.sendBroadcast(createBroadcast(action, request, path));
    }
}
