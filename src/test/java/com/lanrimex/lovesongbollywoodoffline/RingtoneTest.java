/*
 * Covers setting a track as the ringtone, notification or alarm sound in two ways: from the
 * context menu of both screens, and by starting SetRingtoneService directly. A fake MediaStore
 * provider records each inserted row and the bytes written to it. Tests compare these with the
 * asset or the downloaded body, and with what RingtoneManager holds as the default. OnScreen runs
 * every test once per screen class and covers the permission prompts, refusals and toasts. Service
 * feeds the service remote and missing tracks from a local HttpServer and counts the RINGTONE_SET
 * and ERROR broadcasts it gets back.
 */
package com.lanrimex.lovesongbollywoodoffline;

import static com.lanrimex.lovesongbollywoodoffline.ServiceHost.entry;
import static com.lanrimex.lovesongbollywoodoffline.ServiceHost.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** A track as ringtone, notification or alarm sound, from both screens. */
@RunWith(Enclosed.class)
public class RingtoneTest {
    /**
     * Prefix of the action and extra names that the tests use to talk to the service;
     * RINGTONE_SET, ERROR, AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are appended to it.
     */
    static final String P = "com.example.lovesongbollywoodoffline.SetRingtoneService.";

    /** The device's MediaStore: keeps each inserted row and the bytes written to it. */
    static class MediaStoreProvider extends ContentProvider {
        /**
         * The maps are static, so tests can read what the provider instance built by Robolectric
         * recorded; install clears them because statics outlive a single test.
         */
        static final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        static final Map<Uri, ByteArrayOutputStream> files = new LinkedHashMap<>();
        /**
         * Row id counter; ++inserted gives the first row id 1, then 2 and 3, so row uris never
         * repeat within a test.
         */
        static int inserted;

        static void install() {
            rows.clear();
            files.clear();
            inserted = 0;
            // Registering under MediaStore.AUTHORITY routes the app's MediaStore inserts and
            // deletes to this provider.
            Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row uri is the insert uri with the new id appended, for example the first insert
            // gets "/1" on its end.
            Uri row = ContentUris.withAppendedId(uri, ++inserted);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            rows.put(row, values);
            files.put(row, file);
            // Ties the row uri to its buffer, so opening an output stream on the returned uri
            // writes into files and the test can read the copied bytes.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, file);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Only the rows entry is removed, so rows.size() counts rows still present while files
            // keeps every buffer; returns 1 only if the row existed.
            return rows.remove(uri) != null ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Null until the code under test has stored a default for that type.
     */
    static Uri defaultSound(Context context, int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }

    /**
     * Closes the stream it was given and copies it in 4096-byte chunks until read returns -1.
     */
    static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class OnScreen {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            // Each test runs once per screen; the {0} name shows the screen class in the report.
            return Arrays.asList(new Object[][] {{Audio621004.class}, {Audio621043.class}});
        }

        private final Class<? extends Activity> screen;
        private ServiceHost host;

        public OnScreen(Class<? extends Activity> screen) {
            this.screen = screen;
        }

        @Before
        public void setUp() {
            // Clears the static current playlist, so a playlist left by an earlier test cannot
            // change what the screen loads.
            Audio621043_PlaylistManager.setCurrentPlaylist(null);
            host = new ServiceHost();
            MediaStoreProvider.install();
            // Storage permission, mounted storage and write-settings access are all granted by
            // default, so the main path runs without prompts; single tests then take one of them
            // away.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            canWriteSettings(true);
        }

        @After
        public void tearDown() {
            host.close();
        }

        @Test
        public void eachEntryMakesTheCopiedTrackTheDefault() throws Exception {
            Activity activity = launch();
            AudioItem item = item(activity, 0);
            // Reads the expected bytes from the same "audio/" asset path the screen plays from.
            byte[] track = read(host.app.getAssets().open("audio/" + item.uri));
            int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                    RingtoneManager.TYPE_ALARM};
            String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE,
                    MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
            for (int i = 0; i < 3; i++) {
                // Menu entries 1, 2 and 3 line up with types[i]: ringtone, notification and alarm.
                activity.onContextItemSelected(entry(activity, i + 1, 0));
                Uri sound = waitForDefault(types[i]);
                // The row's file must hold exactly the asset bytes, and each type gets its own row
                // flagged with the matching IS_ column.
                assertArrayEquals(track, MediaStoreProvider.files.get(sound).toByteArray());
                assertTrue(MediaStoreProvider.rows.get(sound).getAsBoolean(kinds[i]));
                assertEquals(item.title, MediaStoreProvider.rows.get(sound).getAsString(MediaStore.MediaColumns.TITLE));
            }
            // Three entries make three rows, so no row is reused across types.
            assertEquals(3, MediaStoreProvider.rows.size());
        }

        @Test
        public void promptOpensWriteSettingsAndComingBackGrantedSetsTheSound() throws Exception {
            // With write-settings denied, choosing an entry shows a prompt instead of setting the
            // sound.
            canWriteSettings(false);
            Activity activity = launch();
            activity.onContextItemSelected(entry(activity, 2, 0));
            clickPrompt(DialogInterface.BUTTON_POSITIVE);

            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The settings page is opened for this app's package with request code 50, and no
            // sound is set before the user comes back.
            assertEquals("package:com.lanrimex.lovesongbollywoodoffline", settings.intent.getDataString());
            assertEquals(50, settings.requestCode);
            assertNull(defaultSound(host.app, RingtoneManager.TYPE_NOTIFICATION));

            canWriteSettings(true);
            // The settings page answers RESULT_CANCELED whatever the user did there.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            // Because the result code is ignored, only the renewed permission decides whether the
            // pending request now goes ahead.
            Uri sound = waitForDefault(RingtoneManager.TYPE_NOTIFICATION);
            assertTrue(MediaStoreProvider.rows.containsKey(sound));
        }

        @Test
        public void promptNegativeButtonDropsTheRequest() throws Exception {
            canWriteSettings(false);
            Activity activity = launch();
            activity.onContextItemSelected(entry(activity, 3, 0));
            clickPrompt(DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());

            // Even a grant that arrives later finds nothing left to set.
            canWriteSettings(true);
            // Code 50 is delivered by hand, as if the settings page had returned after the prompt
            // was dismissed.
            shadowOf(activity).callOnActivityResult(50, Activity.RESULT_CANCELED, null);
            host.run();
            assertNull(defaultSound(host.app, RingtoneManager.TYPE_ALARM));
            assertTrue(MediaStoreProvider.rows.isEmpty());
        }

        @Test
        public void refusedStoragePermissionDropsItWithoutMessage() throws Exception {
            // Denied before launch, so the entry asks for the permission instead of copying.
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = launch();
            activity.onContextItemSelected(entry(activity, 2, 0));

            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request.requestedPermissions);
            // Answering DENIED ends the request with no row, no default and no toast.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            host.run();
            assertNull(defaultSound(host.app, RingtoneManager.TYPE_NOTIFICATION));
            assertTrue(MediaStoreProvider.rows.isEmpty());
            assertNull(ShadowToast.getLatestToast());
        }

        @Test
        public void liveStreamOrNoExternalStorageShowsItsToast() throws Exception {
            // A live stream is refused at once with a toast, before any permission or storage
            // check touches MediaStore.
            Activity activity = host.launchWithStream(screen, "http://127.0.0.1:9/stream");
            activity.onContextItemSelected(entry(activity, 2, 0));
            assertEquals("A live stream cannot be set as the notification sound",
                    ShadowToast.getTextOfLatestToast());

            // With storage removed, the alarm entry on another item is refused with its own toast,
            // and host.run() still leaves no rows.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            activity.onContextItemSelected(entry(activity, 3, 1));
            assertEquals("No external storage to save the alarm sound",
                    ShadowToast.getTextOfLatestToast());
            host.run();
            assertTrue(MediaStoreProvider.rows.isEmpty());
        }

        private void canWriteSettings(boolean allowed) {
            AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
            // MODE_ERRORED makes the write-settings check fail; the uid and package must be the
            // app's own for that check to read this mode.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                    host.app.getPackageName(),
                    allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        }

        private void clickPrompt(int button) {
            // Takes the most recent dialog; asserting that it is showing ensures the click goes to
            // the prompt just opened.
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            prompt.getButton(button).performClick();
            host.run();
        }

        /**
         * The default is set asynchronously, so this waits until it is non-null, then reads it
         * again to return the uri.
         */
        private Uri waitForDefault(final int type) {
            host.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return defaultSound(host.app, type) != null;
                }
            });
            return defaultSound(host.app, type);
        }

        private Activity launch() {
            return host.launch(screen).get();
        }
    }

    /** SetRingtoneService on its own: remote tracks, and what it refuses. */
    @RunWith(RobolectricTestRunner.class)
    public static class Service {
        private ServiceHost host;
        private HttpServer server;
        private List<Intent> answers;

        @Before
        public void setUp() throws IOException {
            host = new ServiceHost();
            MediaStoreProvider.install();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // One handler serves every path: only /tone.ogg answers 200 with "OggS tone", and
            // anything else gets 404 with "Not found".
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    boolean found = exchange.getRequestURI().getPath().equals("/tone.ogg");
                    byte[] body = (found ? "OggS tone" : "Not found").getBytes("UTF-8");
                    exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            });
            server.start();
            // Collects the service's success and error broadcasts in arrival order, so
            // answers.get(i) is the reply to the i-th send.
            answers = host.receive(P + "RINGTONE_SET", P + "ERROR");
        }

        @After
        public void tearDown() {
            server.stop(0);
            host.close();
        }

        @Test
        public void downloadsRemoteTracksAndReportsWhatItCannotSet() {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            send(new AudioItem(base + "/tone.ogg", "Tone", "", AudioItem.Source.REMOTE),
                    RingtoneManager.TYPE_RINGTONE);
            assertEquals(P + "RINGTONE_SET", answers.get(0).getAction());
            Uri sound = defaultSound(host.app, RingtoneManager.TYPE_RINGTONE);
            // The buffer holds the downloaded body byte for byte; toString is enough here because
            // the body is ASCII.
            assertEquals("OggS tone", MediaStoreProvider.files.get(sound).toString());
            // A remote ringtone is saved under the relative path "Ringtones/", named after the
            // last segment of its URL.
            assertEquals("Ringtones/", MediaStoreProvider.rows.get(sound)
                    .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("tone.ogg", MediaStoreProvider.rows.get(sound)
                    .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

            // A failed download leaves no row behind; a missing asset is refused.
            send(new AudioItem(base + "/gone.ogg", "Gone", "", AudioItem.Source.REMOTE),
                    RingtoneManager.TYPE_NOTIFICATION);
            // A 404 download and a missing asset both answer ERROR, and neither leaves a row or a
            // default behind.
            send(new AudioItem("missing.ogg", "Missing", "", AudioItem.Source.ASSET),
                    RingtoneManager.TYPE_ALARM);
            for (int i = 1; i < 3; i++) {
                assertEquals(P + "ERROR", answers.get(i).getAction());
            }
            // Only the tone's row remains after the two failures.
            assertEquals(1, MediaStoreProvider.rows.size());
            assertNull(defaultSound(host.app, RingtoneManager.TYPE_NOTIFICATION));
            assertNull(defaultSound(host.app, RingtoneManager.TYPE_ALARM));
        }

        /** Starts the service as a screen does and waits for its answer. */
        private void send(AudioItem item, int type) {
            // The expected count is taken before the service starts, so a reply that arrives
            // quickly is still counted.
            final int expected = answers.size() + 1;
            host.app.startService(new Intent(host.app, SetRingtoneService.class)
                    .putExtra(P + "AUDIO_ITEM", item)
                    .putExtra(P + "AUDIO_FOLDER", "audio")
                    .putExtra(P + "RINGTONE_TYPE", type));
            host.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return answers.size() == expected;
                }
            });
        }
    }
}
