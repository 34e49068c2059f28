/*
 * Robolectric tests of the audio cache against a local HttpServer on a free loopback port. The
 * server answers with a 50000-byte audio body, an HTML page, a 404, or a body that stalls halfway
 * until the resume latch is released. setUp clears both named cache maps, gives players a
 * 60-second length with no prepare delay, reports Wi-Fi, starts the server and builds the base URL
 * and the ServiceHost. The first group of tests runs the jobs as the app does, through download
 * intents, screen menu choices made with select, and saved map files. The second group checks
 * AudioCacheMap's own rules on maps built directly. tearDown releases the latch before anything
 * else so that a stalled handler can finish, then closes the host, stops the server and clears the
 * maps.
 */
package com.lanrimex.lovesongbollywoodoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache: downloads through AudioCacheService as the screens ask for them,
 * the saved cache files, the screens' cache sync, and AudioCacheMap's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = ServiceHost.P;
    /**
     * Cache maps are registered statically by name, so both names are cleared before and after
     * each test.
     */
    private static final String[] MAP_NAMES = {"audio_cache.dat", "Audio621004_cache.dat"};
    /**
     * Its bytes are only compared, so only its 50000-byte length matters to the server and the
     * checks.
     */
    private static final byte[] AUDIO = new byte[50000];

    /**
     * Holds back the stalled response; screenCancelStopsRunningDownload releases it, and tearDown
     * always does.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    private ServiceHost host;

    @Before
    public void setUp() throws IOException {
        for (String name : MAP_NAMES) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // Every source reports 60 seconds with no prepare delay, so autoplay starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // on Wi-Fi, so the screens' cache sync keeps the entries whose files are there
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads, so a handler blocked on the stall does not hold up other requests.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                // Dispatches by path prefix: /page answers with a 6-byte HTML page, /gone with a
                // 404 and no body, and any other path with the audio bytes.
                if (path.startsWith("/page")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html");
                    // 6 is the length of "<html>".
                    exchange.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes());
                } else if (path.startsWith("/gone")) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    boolean stall = path.startsWith("/stall");
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    // A stalled answer announces twice the length, so the client keeps waiting
                    // after the first half.
                    exchange.sendResponseHeaders(200, stall ? 2 * AUDIO.length : AUDIO.length);
                    out.write(AUDIO);
                    if (stall) {
                        // half the file, then nothing until the test lets it go on
                        out.flush();
                        // Gives up waiting after 10 seconds and then writes the rest; if the
                        // client has gone, the write fails and the catch ends the handler.
                        resume.await(10, TimeUnit.SECONDS);
                        out.write(AUDIO);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        // Built from the port that was actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        // Released first, so a handler stuck on the stall can return before the server stops.
        resume.countDown();
        host.close();
        server.stop(0);
        // shutdownNow interrupts the handler threads, and their catch absorbs the
        // InterruptedException.
        serverThreads.shutdownNow();
        for (String name : MAP_NAMES) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    // --- the jobs, run as the app runs them ---

    @Test
    public void downloadIntentCachesTrackAutoplaysItAndAnswersAlreadyInCache() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService audio = host.service(AudioService.class);
        cache.setCurrentCache("audio_cache.dat");   // as a screen's cache connection does
        String uri = base + "/song.mp3";
        audio.setPlaylist(playlist("remote list", uri));
        // The play intent travels as AUTOPLAY_INTENT, so once the download finishes the service
        // plays track 0 of "remote list".
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "remote list");
        host.app.startService(download(uri, true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0)));
        File saved = new File(host.app.getFilesDir(), "audio_cache.dat");
        // Waits for playback and for the map to be saved under filesDir.
        host.waitFor(() -> audio.isPlaying() && saved.exists());

        File file = new File(cache.getFilePath(uri));
        // Cached files live in the audio_cache folder under filesDir.
        assertEquals(new File(host.app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
        // The downloaded entry comes out pinned.
        assertTrue(cache.getCacheItem(uri).pinned);
        // Read back from the saved file, not from the in-memory map.
        assertTrue(AudioCacheLoader.readMap(host.app, "audio_cache.dat").isAvailable(uri));
        // the downloaded copy plays, not the URL
        assertEquals(uri, audio.getCurrentItem().uri);
        // The track keeps its URL, while the local copy is what plays.
        assertFalse(audio.isStreaming());

        List<Intent> answers = host.receive(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        // A second request for the cached URI is answered with ALREADY_IN_CACHE instead of a new
        // download.
        host.app.startService(download(uri, false));
        host.waitFor(() -> !answers.isEmpty());
        assertEquals(file.getPath(), answers.get(0).getStringExtra(P + "extra.TO_PATH"));
        // Still only one file, so no second copy was written.
        assertEquals(1, new File(cache.getCacheDirectory()).list().length);

        // that answer leaves no download counted: the next download saves the cache again
        String next = base + "/next.mp3";
        host.app.startService(download(next, false));
        host.waitFor(() -> AudioCacheLoader.readMap(host.app, "audio_cache.dat").isAvailable(next));
    }

    @Test
    public void downloadBeforeScreenBindsStaysInNamedCache() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "/song.mp3";
        host.app.startService(download(uri, false));   // sent while the screen is not yet bound
        // The download finishes while no cache is current.
        host.waitFor(() -> cache.isDownloaded(uri));
        cache.setCurrentCache("audio_cache.dat");      // the screen's cache connection
        host.run();
        assertTrue(cache.isDownloaded(uri));
        // The entry is also in the static map registered under that name.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isAvailable(uri));
    }

    @Test
    public void screenCachesTrackThenDeletesIt() throws Exception {
        String uri = base + "/song.mp3";
        Activity screen = launch(uri);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Row 0's menu choice in group 12, after which the test waits for the download.
        select(screen, 12, 0);
        host.waitFor(() -> cache.isDownloaded(uri));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        List<Intent> deleted = host.receive(P + "AudioCache.broadcast.DELETED");
        // Group 19 for the same row, after which the test waits for DELETED; the entry goes back
        // to READY and its file is gone.
        select(screen, 19, 0);
        host.waitFor(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);

        // a delete that ends after the system destroyed the service marks the cache all the same
        select(screen, 12, 0);
        host.waitFor(() -> cache.isDownloaded(uri));
        deleted.clear();
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the delete is held back until host.close
        // has destroyed the service.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        select(screen, 19, 0);
        host.close();
        // The held delete runs only now, after the service is gone.
        background.forEach(Runnable::run);
        host.waitFor(() -> !deleted.isEmpty());
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // The static map still records the delete.
        assertFalse(map.isAvailable(uri));
        assertEquals(CacheItem.Status.READY, map.getStatus(uri));
    }

    @Test
    public void screenCancelStopsRunningDownload() throws Exception {
        String uri = base + "/stall.mp3";
        Activity screen = launch(uri);
        AudioCacheService cache = host.service(AudioCacheService.class);
        select(screen, 12, 0);
        // Partial data goes to a .part file beside the target path.
        File part = new File(cache.getFilePath(uri) + ".part");
        host.waitFor(() -> part.length() > 0);   // running, the server stalled halfway
        // The group 13 choice cancels the running download.
        select(screen, 13, 0);
        // Releases the stalled handler so the server side can end.
        resume.countDown();
        host.waitFor(() -> cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        // Cancelling leaves neither the partial file nor the final file.
        assertFalse(part.exists());
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void htmlAnswerOrHttpErrorMarksEntryError() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String page = base + "/page.mp3";
        String gone = base + "/gone.mp3";
        // Both downloads run at once; the HTML body and the 404 each end as ERROR.
        host.app.startService(download(page, false));
        host.app.startService(download(gone, false));
        host.waitFor(() -> cache.getCacheItem(page).status == CacheItem.Status.ERROR
                && cache.getCacheItem(gone).status == CacheItem.Status.ERROR);
        assertFalse(cache.isDownloaded(page));
        assertFalse(cache.isDownloaded(gone));
        // Nothing is left in the cache directory after either failure.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void newCacheServiceLoadsSavedCacheAndMergesScreenCacheOnce() throws Exception {
        String kept = base + "/kept.mp3";
        String own = base + "/own.mp3";
        String late = base + "/late.mp3";
        // One saved map goes in the shared file and another in the screen's own file.
        saveMap("audio_cache.dat", kept);
        saveMap("Audio621004_cache.dat", own);
        File ownFile = new File(host.app.getFilesDir(), "Audio621004_cache.dat");
        ActivityController<Audio621004> controller = Robolectric.buildActivity(Audio621004.class).setup();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The screen's own file is merged into the service's cache and then deleted.
        host.waitFor(() -> cache.isDownloaded(kept) && cache.isDownloaded(own) && !ownFile.exists());
        // The local name is the file name taken from the URL.
        assertEquals("own.mp3", cache.getLocalName(own));

        // a screen's own cache file is merged once only
        saveMap("Audio621004_cache.dat", late);
        controller.stop();
        controller.start();
        host.run();
        // The new file is left in place and its entry is not merged, while kept remains.
        assertTrue(ownFile.exists());
        assertFalse(cache.isCacheEntryPresent(late));
        assertTrue(cache.isDownloaded(kept));
    }

    @Test
    public void cacheSyncUnpinsGoneFilesAndResetsMissingDownloads() throws Exception {
        String here = base + "/here.mp3";
        String gone = base + "/gone.mp3";
        String missing = base + "/missing.mp3";
        String found = base + "/found.mp3";
        AudioCacheMap map = new AudioCacheMap(16, null);
        // The four combinations of pinned and file present.
        entry(map, here, true, true);
        entry(map, gone, true, false);
        entry(map, missing, false, false);
        entry(map, found, false, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);

        launch(here, gone, missing, found);
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.waitFor(() -> cache.getCacheItem(found).pinned);   // the last track synced
        // here stays pinned; gone, pinned but without its file, is unpinned; missing, unpinned
        // with no file, goes back to NONE; found, unpinned but with its file, becomes pinned and
        // stays DOWNLOADED.
        assertTrue(cache.getCacheItem(here).pinned);
        assertFalse(cache.getCacheItem(gone).pinned);
        assertFalse(cache.getCacheItem(missing).pinned);
        assertEquals(CacheItem.Status.NONE, cache.getCacheItem(missing).status);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(found).status);
    }

    // --- AudioCacheMap's rules ---

    @Test
    public void mapEvictsLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deletions = new ArrayList<>();
        // Capacity 2; the listener receives the key, the path and whether the file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) ->
                deletions.add(key + " " + new File(path).getName() + " " + deleted));
        entry(map, "http://a/1.mp3", true, true);
        entry(map, "http://a/2.mp3", true, true);
        // Reading a status counts as use, so 2 becomes the least recently used.
        map.getStatus("http://a/1.mp3");   // 1 was used last
        // A third entry over capacity evicts 2.
        entry(map, "http://a/3.mp3", true, true);
        assertFalse(map.isCacheEntryPresent("http://a/2.mp3"));
        assertTrue(map.isCacheEntryPresent("http://a/1.mp3"));
        assertFalse(new File(map.getCacheDirectory(), "2.mp3").exists());
        assertEquals("[http://a/2.mp3 2.mp3 true]", deletions.toString());

        // an entry without a file leaves quietly
        AudioCacheMap small = new AudioCacheMap(1, (key, path, deleted) -> deletions.add(key));
        small.setStatus("x", CacheItem.Status.QUEUED);
        small.setStatus("y", CacheItem.Status.QUEUED);
        assertFalse(small.isCacheEntryPresent("x"));
        // deletions still holds only the first map's record, so the eviction of x did not call the
        // listener.
        assertEquals(1, deletions.size());
    }

    @Test
    public void mapNamesFilesUniquelyInCacheDirectory() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        String dir = map.getCacheDirectory();
        assertEquals(new File(host.app.getFilesDir(), "audio_cache").getAbsolutePath(), dir);
        String song = "http://h/music/song.mp3?x=1";
        // The name is the last segment of the URL path, without the query.
        assertEquals(dir + "/song.mp3", map.getFilePath(song));

        // taken by a file on disk, then by another entry
        new File(dir).mkdirs();
        assertTrue(new File(dir, "song.mp3").createNewFile());
        // A name already taken on disk gets _1 before the extension.
        assertEquals("song_1.mp3", map.getUniqueCacheName(song));
        map.setTargetFile("http://other/song.mp3", "song_1.mp3");
        // A name claimed by another entry is skipped too, which gives _2.
        assertEquals("song_2.mp3", map.getUniqueCacheName(song));
        map.setTargetFile(song, "song_2.mp3");
        assertEquals(dir + "/song_2.mp3", map.getFilePath(song));
        assertEquals("song_2.mp3", map.getUniqueCacheName(song));   // its own name is free for it
    }

    @Test
    public void mapMergesEntriesItLacksOrHasAsNone() throws Exception {
        List<String> changes = new ArrayList<>();
        AudioCacheMap mine = new AudioCacheMap(8, null);
        // Records every status change the map reports.
        mine.statusListener = (key, status) -> changes.add(key + "=" + status);
        mine.setStatus("k1", CacheItem.Status.ERROR);
        mine.setStatus("k2", CacheItem.Status.NONE);
        AudioCacheMap other = new AudioCacheMap(8, null);
        entry(other, "k1", true, false);
        entry(other, "k2", true, false);
        entry(other, "k3", false, false);
        mine.merge(other);
        assertEquals(CacheItem.Status.ERROR, mine.getStatus("k1"));   // its own entry stays
        assertTrue(mine.isAvailable("k2"));                           // NONE is replaced
        assertEquals(CacheItem.Status.DOWNLOADED, mine.getStatus("k3"));
        other.setAvailable("k3", true);
        assertFalse(mine.isAvailable("k3"));                          // copies, not shared
        // Only the two setStatus calls appear, so merging reports no changes.
        assertEquals("[k1=ERROR, k2=NONE]", changes.toString());
    }

    // --- helpers ---

    private Intent download(String uri, boolean autoplay) {
        // An explicit intent to AudioCacheService carrying the source URI and the autoplay flag.
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", autoplay);
    }

    /**
     * Each track's title doubles as its description, and every track is remote.
     */
    private static Playlist playlist(String id, String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Remote " + i;
            types[i] = "remote";
        }
        return new Playlist.PlaylistExpander(id, "Remote").addTracks(uris, titles, titles, types).build();
    }

    /** Audio621004 with the AudioService holding its playlist of remote tracks (it adopts it). */
    private Activity launch(String... uris) {
        host.service(AudioService.class).setPlaylist(playlist(Audio621004.class.getName(), uris));
        Activity screen = Robolectric.buildActivity(Audio621004.class).setup().get();
        host.run();
        return screen;
    }

    private void select(Activity screen, int group, int index) {
        // The item's id is the row index and its group picks the menu choice; the screen must
        // report the choice as handled.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        host.run();
    }

    /** A downloaded entry, pinned or not, with or without its file in the cache directory. */
    private static void entry(AudioCacheMap map, String key, boolean pinned, boolean withFile)
            throws IOException {
        // A free name in the cache directory, claimed as the entry's target before any file is
        // written.
        String name = map.getUniqueCacheName(key);
        map.setTargetFile(key, name);
        // The pinned flag is stored through setAvailable.
        map.setAvailable(key, pinned);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        if (withFile) {
            new File(map.getCacheDirectory()).mkdirs();
            Files.write(new File(map.getCacheDirectory(), name).toPath(), AUDIO);
        }
    }

    private void saveMap(String filename, String key) throws IOException {
        AudioCacheMap map = new AudioCacheMap(16, null);
        entry(map, key, true, true);
        // Written with AudioCacheSaver to the named file, the way a saved cache is written.
        AudioCacheSaver.writeMap(host.app, filename, map);
    }
}
