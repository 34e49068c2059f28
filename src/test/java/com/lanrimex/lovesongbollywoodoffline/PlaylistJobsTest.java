/*
 * Runs the playlist managers through their screens and checks three things: the local broadcasts
 * they send, the JSON file one of them saves, and how shuffle and repeat modes survive a restart.
 * setUp clears both managers' static playlists and three preference files, deletes the saved JSON
 * file, and registers one receiver that turns every manager broadcast into a short string in
 * heard. open43 and leave clear heard and then wait on the host until a named broadcast arrives,
 * so a test can compare the exact sequence that one open or close produced. restartApp swaps in a
 * new host and clears the static playlist while files and preferences remain.
 */
package com.lanrimex.lovesongbollywoodoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist jobs, run through the screens and their managers as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    private static final String MANAGER = ServiceHost.P + "Audio621043.PlaylistManager";
    private static final String BROADCAST = MANAGER + ".broadcast.";
    private static final String ERROR = BROADCAST + "ERROR";
    /**
     * Extra holding the status text that the receiver appends after the action in heard.
     */
    private static final String STATUS = ServiceHost.P + "PlaylistManager.extra.STATUS";
    /**
     * Titles the Audio621043 screen must list after loading or expanding, in this order.
     */
    private static final List<String> FOUR = Arrays.asList(
            "Love Song Four", "Love Song Five", "Love Song Six", "Love Song Seven");

    private ServiceHost host;
    private File file;
    /** The manager's broadcasts, "EXPANDED" or "NOT_LOADED STALE", in order. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every opened screen, destroyed in tearDown. Because leave() takes the first, tests that open
     * one screen at a time close the right one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ServiceHost.resetBroadcasts();
        host = new ServiceHost();
        Audio621043_PlaylistManager.setCurrentPlaylist(null);
        Audio621004_PlaylistManager.setCurrentPlaylist(null);
        // Preferences under these names are cleared so modes chosen in one test do not appear in
        // the next. commit() rather than apply() finishes the write before the test continues.
        for (String prefs : new String[] {MANAGER,
                ServiceHost.P + "Audio621004.PlaylistManager", ServiceHost.P + "AudioActivity"}) {
            host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
        file = new File(host.app.getFilesDir(), "Audio621043_playlist.json");
        // Deleted so each test starts with no saved playlist, which is why the first open reports
        // NOT_LOADED NOT_FOUND.
        file.delete();
        IntentFilter filter = new IntentFilter(ERROR);
        for (String action : new String[] {"NOT_LOADED", "LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(BROADCAST + "PLAYLIST_" + action);
        }
        // The filter lists CATEGORY_DEFAULT, and the ERROR intent sent by hand in the refresh test
        // carries it as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(STATUS);
                // Strips the broadcast prefix and PLAYLIST_, so a PLAYLIST_NOT_LOADED action with
                // status STALE is recorded as "NOT_LOADED STALE".
                heard.add(intent.getAction().replace(BROADCAST, "").replace("PLAYLIST_", "")
                        + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.close();
        Audio621043_PlaylistManager.setCurrentPlaylist(null);
    }

    private <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Opens Audio621043 and waits until its manager has saved or sent what it had to. */
    private Audio621043 open43(final String last) {
        // Cleared first so heard holds only what this open produces.
        heard.clear();
        Audio621043 screen = open(Audio621043.class);
        host.waitFor(() -> heard.contains(last));
        return screen;
    }

    /** Leaves and closes the screen; its manager saves the playlist. */
    private void leave() {
        heard.clear();
        // Closing the first opened screen is what makes its manager save. Waiting for SAVED
        // ensures the file exists before the test reads or edits it.
        screens.remove(0).pause().stop().destroy();
        host.waitFor(() -> heard.contains("SAVED"));
    }

    private static List<String> titles(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 1000 by 2000 so every row gets a view holder. A row
        // left unlaid would give a null holder below.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            titles.add(((TextView) row.itemView.findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private Playlist saved() throws Exception {
        // Reads the file back through PlaylistStorage, as a later start would, rather than through
        // the live playlist.
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(host.app, file.getName());
        return storage.toPlaylist(host.app);
    }

    @Test
    public void audio621004ShowsItsThreeTracksOnOpen() {
        Activity screen = open(Audio621004.class);
        assertEquals(Arrays.asList("Love Song One", "Love Song Two", "Love Song Three"), titles(screen));
    }

    @Test
    public void audio621043LoadsFindsNothingExpandsShowsFourAndSaves() throws Exception {
        Audio621043 screen = open43("SAVED");
        // With no file, the manager reports NOT_FOUND, expands, then saves. The saved copy keeps
        // track order, so index 3 is the fourth track.
        assertEquals(Arrays.asList("NOT_LOADED NOT_FOUND", "EXPANDED", "SAVED"), heard);
        assertEquals(FOUR, titles(screen));
        // The refresh item's action view is the progress indicator, and null means it has been
        // hidden.
        assertNull("progress hidden once expanded", menu(screen).findItem(R.id.refresh).getActionView());
        assertEquals("song7.ogg", saved().getTrackId(3));
    }

    @Test
    public void nextStartWithinADayLoadsTheFileWithoutExpanding() throws Exception {
        open43("SAVED");
        leave();

        Audio621043 screen = open43("LOADED");
        // An extra run, so a late EXPANDED or NOT_LOADED arriving after LOADED would still be
        // caught.
        host.run();
        assertFalse(heard.toString(), heard.contains("EXPANDED") || heard.contains("NOT_LOADED"));
        assertEquals(FOUR, titles(screen));
    }

    @Test
    public void staleOrBrokenFileFallsBackToExpanding() throws Exception {
        open43("SAVED");
        leave();
        // Saved two days ago.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 86400000 ms is one day, so this timestamp lies two days back.
        long old = System.currentTimeMillis() - 2 * 86400000L;
        json.put("timestamp", old);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        Audio621043 screen = open43("SAVED");
        assertEquals(Arrays.asList("NOT_LOADED STALE", "EXPANDED", "SAVED"), heard);
        assertEquals(FOUR, titles(screen));
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(host.app, file.getName());
        // A timestamp later than the one written shows the manager expanded and saved again rather
        // than reusing the stale file.
        assertTrue("saved anew", storage.timestamp > old);
        leave();

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Truncated JSON. The manager must report some NOT_LOADED status, whose exact value is
            // not pinned, and still expand and save four tracks.
            out.write("{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
        }
        screen = open43("SAVED");
        assertTrue(heard.toString(), heard.get(0).startsWith("NOT_LOADED"));
        assertTrue(heard.toString(), heard.contains("EXPANDED"));
        assertEquals(FOUR, titles(screen));
        assertEquals(4, saved().size());
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpandedOrError() throws Exception {
        Audio621043 screen = open43("SAVED");
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        // Deleted so the later size check can pass only if refresh writes the file again.
        assertTrue(file.delete());

        heard.clear();
        screen.onOptionsItemSelected(refresh);
        // The action view is set as soon as refresh is chosen and must stay until a manager
        // broadcast clears it.
        assertNotNull("progress shows", refresh.getActionView());
        host.waitFor(() -> heard.contains("SAVED"));
        assertEquals(Arrays.asList("EXPANDED", "SAVED"), heard);
        assertNull("progress ends with PLAYLIST_EXPANDED", refresh.getActionView());
        assertEquals(FOUR, titles(screen));
        assertEquals(4, saved().size());

        // The manager's broadcast when an expansion fails.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // sendBroadcastSync delivers to receivers before returning, so the next line already sees
        // the screen's reaction to ERROR_EXPANDING.
        LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(new Intent(ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(STATUS, LoadStatus.ERROR_EXPANDING.name()));
        assertNull("progress ends with ERROR_EXPANDING", refresh.getActionView());
    }

    @Test
    public void modesChosenWithTheIndicatorsAreKeptAcrossRestarts() {
        Activity screen = open(Audio621004.class);
        host.run();
        // One click on each indicator must land on SHUFFLE and ONE_TRACK, which assertModes checks
        // after the restart.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Removed from screens so tearDown does not destroy it a second time.
        screens.remove(0).pause().stop().destroy();
        restartApp();

        screen = open(Audio621004.class);
        host.run();
        assertModes(screen, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK,
                R.id.shuffle_mode_on, R.id.repeat_mode_single);
    }

    @Test
    public void modesChosenWithTheMenuAreKeptAcrossRestarts() {
        Audio621043 screen = open43("SAVED");
        Menu menu = menu(screen);
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        leave();
        restartApp();

        // A second start within the day loads the saved file, so this open waits for LOADED rather
        // than SAVED.
        screen = open43("LOADED");
        host.run();
        assertModes(screen, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS,
                R.id.shuffle_mode_on, R.id.repeat_mode_all);
    }

    /** A new process: new services, no static playlist. Files and preferences stay. */
    private void restartApp() {
        host.close();
        Audio621043_PlaylistManager.setCurrentPlaylist(null);
        // From here, host.service in assertModes returns the new host's AudioService, not the one
        // the modes were set on.
        host = new ServiceHost();
    }

    private void assertModes(Activity screen, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat,
            int shuffleItem, int repeatItem) {
        // Taken from the host after the restart, so the modes it reports must have come back from
        // storage through the screen.
        AudioService service = host.service(AudioService.class);
        assertNotNull("the screen gave the player its playlist", service.getPlaylist());
        assertEquals(shuffle, service.getShuffleMode());
        assertEquals(repeat, service.getRepeatMode());
        Menu menu = menu(screen);
        // Called by hand so the check states are set from the restored modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(shuffleItem).isChecked());
        assertTrue(menu.findItem(repeatItem).isChecked());
    }
}
