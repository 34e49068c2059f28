/*
 * Runs on the IntentService worker thread, one intent at a time, so copies and downloads never
 * block the caller. onHandleIntent reads the track, folder and sound type, picks the public
 * folder, then writes the track either through a MediaStore row (Android 10 and later) or as a
 * file registered afterwards. The resulting uri goes to RingtoneManager. Any IOException or
 * RuntimeException along the way, including a missing item extra, ends in the ERROR broadcast
 * instead of a crash.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a bundled one from
 * the assets, a remote one by download) into the public folder of that type, registers the copy
 * with MediaStore and sets it through RingtoneManager. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM =
            "com.example.lovesongbollywoodoffline.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER =
            "com.example.lovesongbollywoodoffline.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE =
            "com.example.lovesongbollywoodoffline.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET =
            "com.example.lovesongbollywoodoffline.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR =
            "com.example.lovesongbollywoodoffline.SetRingtoneService.ERROR";

    /**
     * Applied separately to connecting and to each read, so a slow but steady download is not cut
     * off at 15 seconds.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // For example, a uri of "songs/love.mp3" gives the name "love.mp3", which becomes the
            // file or display name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String directory = publicDirectory(type);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = addToMediaStore(item, folder, name, directory, type);
            } else {
                uri = copyAndRegister(item, folder, name, directory, type);
            }
            // This call needs the write-settings permission; without it a SecurityException lands
            // in the catch below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers SecurityException (no write-settings or storage permission)
            // and a MediaStore that refuses the row.
            broadcast(ACTION_ERROR);
        }
    }

    /** The public folder name (Environment.DIRECTORY_*) for sounds of the type. */
    private static String publicDirectory(int type) throws IOException {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Throwing here instead of guessing a folder sends unknown types to the ERROR
                // broadcast.
                throw new IOException("Unknown sound type " + type);
        }
    }

    /**
     * Android 10 and later: MediaStore makes the file in the public folder (apps may no longer
     * name its path), and the track is written through the row's uri.
     */
    private Uri addToMediaStore(AudioItem item, String folder, String name, String directory,
            int type) throws IOException {
        ContentValues values = soundValues(item, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The trailing slash makes, for example, "Ringtones/" a folder path relative to shared
        // storage.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("Unable to write " + uri);
        }
        try {
            copy(openTrack(item, folder), out);
        } catch (IOException e) {
            out.close();
            // Deleting the row keeps an empty or partial entry out of the sound pickers. The
            // exception is then rethrown so the caller still reports ERROR.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /**
     * Before Android 10: copies the track into the public folder, named after the last segment of
     * its uri, and registers the file's path with MediaStore.
     */
    private Uri copyAndRegister(AudioItem item, String folder, String name, String directory,
            int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is missing; it returns false on failure, which is
        // turned into an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        File file = new File(dir, name);
        InputStream in = openTrack(item, folder);
        try {
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            in.close();
            // Removes the partly written file so a failed copy leaves nothing behind.
            file.delete();
            throw e;
        }
        String path = file.getAbsolutePath();
        ContentValues values = soundValues(item, name, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(path), values);
        // If MediaStore gives no row, the raw file uri is still handed to RingtoneManager.
        return uri != null ? uri : Uri.fromFile(file);
    }

    /** Title, MIME type and which kind of sound the file is. */
    private static ContentValues soundValues(AudioItem item, String name, int type) {
        // "Love.MP3" gives "mp3". A name without a dot gives lastIndexOf of -1, so the whole name
        // becomes the extension, and the lookup below then usually falls back to audio/mpeg.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three accepted types exactly one of these flags is true, which decides the
        // picker the sound appears in.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }

    /** The track's bytes: a bundled one from assets folder/uri, a remote one downloaded. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            // A null or empty folder opens item.uri straight from the assets root; otherwise, for
            // example, "tones" and "a.mp3" give "tones/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri
                    : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Reading the status code opens the connection, so connect and timeout failures surface
        // here as IOException.
        int code = connection.getResponseCode();
        // Only 200 is accepted; any other status becomes an IOException and so an ERROR broadcast.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Copies in to out and closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The nested finally still closes out when in.close throws, so neither stream is left
            // open.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /** Sends the action, category DEFAULT. */
    private void broadcast(String action) {
        // Receivers must include category DEFAULT in their filter to match these intents, since
        // every category on an intent must appear in the filter.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
