/*
 * Robolectric tests that drive AudioService with started intents through ServiceHost. setUp
 * installs a ShadowMediaPlayer info provider that records every data source and reports a
 * 10-second length with the prepare delay taken from prepareMs, and it records each created
 * player's shadow. It also clears the static playlist and cache map, and collects the local
 * STATE_CHANGED and ERROR broadcasts into states and errors. Each test sends intents with send,
 * advances the main looper with tick and checks the service together with the recorded lists.
 * tearDown clears the static playlists and cache map again so that no state carries over between
 * tests.
 */
package com.lanrimex.lovesongbollywoodoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService's rules that the screens' jobs (PlaybackTest) rest on but do not reach: playlists
 * handed over by the managers, remote and cached tracks, player errors, the PLAY/PAUSE and NEXT
 * rules and the state before a track is prepared. Driven by started intents through ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = ServiceHost.P;
    /**
     * Every prepared source reports this length, which getDuration returns once the track plays.
     */
    private static final int LENGTH_MS = 10000;

    private ServiceHost host;
    private AudioService service;
    /**
     * Read by the media info provider each time a player gets a source; it is 0 unless a test sets
     * it, so players normally prepare with no delay.
     */
    private volatile int prepareMs;
    /**
     * Kept in the order the sources were set, so last gives the most recent one.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Each STATE_CHANGED broadcast's state name in arrival order, checked as whole sequences.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ServiceHost.resetBroadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            sources.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(LENGTH_MS, prepareMs);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Otherwise a playlist left over from another test could answer the managers.
        Audio621043_PlaylistManager.setCurrentPlaylist(null);
        // No cache map, so remote tracks start with no cached copy.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host = new ServiceHost();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent's categories must all be in the filter, so this also admits broadcasts that
        // carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // State and error broadcasts are told apart by the extra, not by the action.
                if (intent.hasExtra(P + "extra.STATE")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                } else {
                    errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
        // Both managers' static playlists are cleared, since the expanding test sets both.
        Audio621004_PlaylistManager.setCurrentPlaylist(null);
        Audio621043_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndPlaysOnceItArrives() throws Exception {
        // The service holds "here" while the PLAY names "other", which exists only in the saved
        // file, so the service has to start the load intent instead of playing.
        service.setPlaylist(playlist("here"));
        new Playlist.PlaylistStorage(playlist("other")).save(host.app, "other_playlist.json");
        Intent load = new Intent(P + "Audio621043.PlaylistManager.action.LOAD", null, host.app,
                Audio621043_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "other_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        Intent play = action("PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "other")
                .putExtra(P + "extra.TITLE", "Waiting for the list")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load,
                        PendingIntent.FLAG_IMMUTABLE));

        service.onStartCommand(play, 0, 1);
        // filterEquals compares action, data, type, class and categories, but not extras.
        assertTrue(load.filterEquals(shadowOf(host.app).peekNextStartedService()));
        // Until the list arrives, the TITLE extra stands in as the track title.
        assertEquals("Waiting for the list", service.getTrackTitle());

        // A playlist with another id, handed over from a worker thread, is not the awaited one.
        Thread worker = new Thread(() -> AudioService.onPlaylistExpanded(playlist("third")));
        worker.start();
        worker.join();
        // Runs what the worker posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("here", service.getPlaylist().id);
        // The wrong playlist neither replaced "here" nor started playback.
        assertTrue(service.isStopped());

        // The manager loads the file and calls onPlaylistLoaded.
        host.waitFor(() -> service.isPlaying());
        assertEquals("other", service.getPlaylist().id);
        // The PLAY's TRACK_INDEX of 1 is applied to the list once it arrives, and the title now
        // comes from the track.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("song2.ogg", service.getCurrentItem().uri);
        assertEquals("Song 2", service.getTrackTitle());
    }

    @Test
    public void playForAPlaylistThatIsExpandedPlaysTheExpandedTrack() {
        // Both screens' managers go through the same pass, and the service is reset to "here" at
        // the start of each.
        for (String screen : new String[] {"Audio621004", "Audio621043"}) {
            // The playlist as it stands before expanding; the expanded one has a fourth track.
            service.setPlaylist(playlist("here"));
            Audio621004_PlaylistManager.setCurrentPlaylist(playlist(screen));
            Audio621043_PlaylistManager.setCurrentPlaylist(playlist(screen));
            Intent expand = new Intent(P + screen + ".PlaylistManager.action.EXPAND", null, host.app,
                    screen.equals("Audio621004") ? Audio621004_PlaylistManager.class
                            : Audio621043_PlaylistManager.class)
                    .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio621043_track_files)
                    .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621043_track_titles)
                    .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio621043_track_descriptions)
                    .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621043_track_types);
            // Index 3 lies past the three-track list and is valid only after expanding adds the
            // fourth track.
            send(action("PLAY").putExtra(P + "extra.TRACK_INDEX", 3)
                    .putExtra(P + "extra.PLAYLIST_ID", screen)
                    .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, expand,
                            PendingIntent.FLAG_IMMUTABLE)));
            // The id check keeps the wait from ending on whatever list was playing before.
            host.waitFor(() -> service.isPlaying() && screen.equals(service.getPlaylist().id));
            // The screen name is the failure message, so a failure names its pass.
            assertEquals(screen, 4, service.getPlaylist().size());
            assertEquals(screen, "song7.ogg", service.getCurrentItem().uri);
        }
    }

    @Test
    public void remoteTrackStreamsItsUrlUnlessTheCacheHoldsItsFile() throws Exception {
        String url = "http://127.0.0.1/remote.ogg";
        // A one-track playlist whose track type is remote, pointing at the URL.
        service.setPlaylist(new Playlist.PlaylistExpander("remote", "Remote").addTracks(
                new String[] {url}, new String[] {"Remote"}, new String[] {""},
                new String[] {"remote"}).build());
        send(play(0));
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // The provider recorded the URL itself as the source.
        assertEquals(DataSource.toDataSource(url), last(sources));

        // A cached copy counts only with both a map entry marked available and a file at the map's
        // path for the URL.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setAvailable(url, true);
        File copy = new File(map.getFilePath(url));
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        send(play(0));
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // With both present, the file path is played and isStreaming is false.
        assertEquals(DataSource.toDataSource(copy.getPath()), last(sources));

        // An entry whose file is gone plays the URL again.
        assertTrue(copy.delete());
        send(play(0));
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(url), last(sources));
    }

    @Test
    public void playerErrorStopsAndReportsTheTrack() {
        service.setPlaylist(playlist("here"));
        send(play(1));
        // Lets the track reach Playing before the error, which gives the three states checked
        // below.
        tick(2000);

        // Raised on the last player created, which is the one playing Song 2.
        last(players).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // The error message names the track's title.
        assertEquals(Arrays.asList("Unable to play Song 2"), errors);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states);
    }

    @Test
    public void playAndPauseRulesAndStateBeforePreparation() {
        prepareMs = 500;
        service.setPlaylist(playlist("here"));

        // A PLAY without a valid index plays startIndex.
        service.startIndex = 2;
        // 7 is out of range for three tracks, so startIndex 2 picks song3.ogg.
        send(play(7));
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        assertFalse(service.isStopped());
        assertFalse(service.isPlayerReady());
        // Before preparation finishes, the duration reads -1 and isPlayerReady is false; a
        // prepareMs of 500 keeps the track in Preparing until tick(500).
        assertEquals(-1, service.getDuration());
        assertEquals("song3.ogg", service.getCurrentItem().uri);
        tick(500);
        assertTrue(service.isPlaying());
        assertEquals(LENGTH_MS, service.getDuration());

        // PLAY of the paused track resumes it; of another track starts that one.
        tick(2000);
        send(action("PAUSE"));
        assertTrue(service.isPaused());
        assertTrue(service.isPlayerReady());
        // The paused track's index resumes it where it stopped, with no new Preparing state, so
        // the position is still 2000.
        send(play(2));
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getPosition());
        send(action("PAUSE"));
        // Another index restarts playback through Preparing, with the position back at 0.
        send(play(0));
        tick(500);
        assertTrue(service.isPlaying());
        assertEquals("song1.ogg", service.getCurrentItem().uri);
        assertEquals(0, service.getPosition());
        // The resume adds only Playing, while the switch to another track adds Preparing and then
        // Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused",
                "Preparing", "Playing"), states);
    }

    @Test
    public void nextAtTheEndStops() {
        service.setPlaylist(playlist("here"));
        send(play(2));
        // Track 2 is the last of three, so NEXT stops rather than wrapping around.
        send(action("NEXT"));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    /**
     * Three asset tracks, song1.ogg to song3.ogg, titled Song 1 to Song 3, with empty
     * descriptions.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, id).addTracks(
                new String[] {"song1.ogg", "song2.ogg", "song3.ogg"},
                new String[] {"Song 1", "Song 2", "Song 3"},
                new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"}).build();
    }

    private Intent action(String name) {
        // An explicit intent, so startService reaches AudioService whatever the action is.
        return new Intent(P + "audio.action." + name, null, host.app, AudioService.class);
    }

    private Intent play(int index) {
        return action("PLAY").putExtra(P + "extra.TRACK_INDEX", index);
    }

    private void send(Intent intent) {
        host.app.startService(intent);
        // The checks after each send rely on host.run following startService.
        host.run();
    }

    private void tick(long ms) {
        // Advances the main looper's clock, running delayed work such as a pending prepare
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private static <T> T last(List<T> list) {
        // Throws when the list is empty.
        return list.get(list.size() - 1);
    }
}
