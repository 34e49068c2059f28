/*
 * Drives AudioService end to end through each of the two playlist screens, one full run per screen
 * class from the parameter source, by opening the screen with an Intent, tapping list rows,
 * buttons and menu items, and advancing the main looper's clock. Every helper that acts on the
 * screen follows the action with host.run(), so the assertions read state only after the host has
 * had its turn. tick() pairs idleFor on the main looper with host.run(). Both managers' static
 * playlists are cleared before and after each test, and the media shadow reports a 10000 ms track
 * for every source unless the unplayable flag makes it throw.
 */
package com.lanrimex.lovesongbollywoodoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Playback, run as a user would on each screen: AudioService plays through the screen's
 * controls, menus and list, with ServiceHost in the system's part and the media player's shadow
 * given a ten-second track for every data source.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Track length the shadow reports, and the source of the time and seek bar expectations: 10000
     * ms gives the "0:10" total and a seek bar max of 10000.
     */
    private static final int LENGTH_MS = 10000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one run of every test, and the {0} name pattern labels that run with the
        // screen class.
        return Arrays.asList(new Object[][] {{Audio621004.class}, {Audio621043.class}});
    }

    private final Class<? extends AndromoActivity> screen;
    private ServiceHost host;
    private AudioService service;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    /**
     * Read by the media info provider each time it is asked about a data source, so setting it
     * partway through a test affects only later sources. It is volatile so a value the test sets
     * is seen wherever the provider runs.
     */
    private volatile boolean unplayable;

    public PlaybackTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Called before the host is built, so the new host starts from reset broadcast state.
        ServiceHost.resetBroadcasts();
        // Installed for each test. Throwing IllegalArgumentException simulates an unreadable
        // source, and every readable source gets length LENGTH_MS, with 0 as MediaInfo's second
        // argument.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            if (unplayable) {
                throw new IllegalArgumentException("Unreadable data source");
            }
            return new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0);
        });
        // Both managers keep a static current playlist, which would otherwise carry over between
        // tests and between the two parameter runs.
        Audio621004_PlaylistManager.setCurrentPlaylist(null);
        Audio621043_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before open(). The activity is taken down before
        // the host is closed.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
        Audio621004_PlaylistManager.setCurrentPlaylist(null);
        Audio621043_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void tappingRowPlaysTrackAndMovesSeekBarEachSecond() {
        open(new Intent(host.app, screen));
        tapRow(1);

        assertTrue(service.isPlaying());
        assertSame(track(1), service.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(track(1).title, text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(LENGTH_MS, seekBar().getMax());
        // Each one-second tick must move the bar to the next whole second: after 1000 ms,
        // progress/1000 is 1 and the label reads "0:01"; after 2000 ms, they are 2 and "0:02". The
        // "0:0" prefix holds only for seconds below ten.
        for (int second = 1; second <= 2; second++) {
            tick(1000);
            assertEquals(second, seekBar().getProgress() / 1000);
            assertEquals("0:0" + second, text(R.id.time_current));
        }
    }

    @Test
    public void pauseBlinksTimeAndPlayResumes() {
        open(new Intent(host.app, screen));
        tapRow(0);
        tick(2000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // Two half-second ticks must leave this view in different visibility states, so the label
        // toggles while paused. Its text stays at the paused position of 2 s.
        View time = activity.findViewById(R.id.time_current);
        tick(500);
        int first = time.getVisibility();
        tick(500);
        assertNotEquals(first, time.getVisibility());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertSame(track(0), service.getCurrentItem());
        // Resuming shows the label at once, and it is still visible two seconds later, so the
        // toggling has stopped.
        assertEquals(View.VISIBLE, time.getVisibility());
        tick(1000);
        assertEquals("0:03", text(R.id.time_current));
        tick(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void previousAndNextMoveThroughList() {
        open(new Intent(host.app, screen));
        tapRow(1);

        // Starting from row 1, next reaches row 2 and two prev steps reach row 0. Each step checks
        // the index, current item, title and pause button through assertPlaying.
        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void draggingSeekBarSeeks() {
        open(new Intent(host.app, screen));
        tapRow(0);

        SeekBar bar = seekBar();
        // The listener is called directly with fromUser true, the path a drag takes, asking for
        // 6000 ms. After host.run(), the service position, the "0:06" label and the bar must all
        // agree.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        host.run();
        assertEquals(6000, service.getPosition());
        assertEquals("0:06", text(R.id.time_current));
        assertEquals(6000, bar.getProgress());
        // The bar moves on from there with the player.
        tick(1000);
        int progress = bar.getProgress();
        // Progress is read after the tick and bounded by the service position read after it, so it
        // must lie in (6000, position].
        assertTrue(progress > 6000 && progress <= service.getPosition());
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
    }

    @Test
    public void stopInMenuStopsAndBlanksTitle() {
        open(new Intent(host.app, screen));
        tapRow(1);
        tick(1000);

        // The stop item is looked up in the toolbar menu, and onOptionsItemSelected must return
        // true for it.
        assertTrue(activity.onOptionsItemSelected(option(R.id.stop)));
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void endOfLastTrackFollowsRepeatMode() {
        open(new Intent(host.app, screen));
        // Index of the last row, from the adapter count, which open() guarantees is above 2.
        int last = list().getAdapter().getItemCount() - 1;

        activity.onOptionsItemSelected(option(R.id.repeat_mode_all));
        tapRow(last);
        tick(LENGTH_MS);
        // With repeat-all, reaching the end of the last track after a full LENGTH_MS wraps to row
        // 0.
        assertPlaying(0);

        activity.onOptionsItemSelected(option(R.id.repeat_mode_single));
        // Row 0 started at the previous tick's end. With repeat-single, 11500 ms more ends it at
        // 10000 and restarts it, leaving position 1500, so 1500/1000 gives 1 while still on row 0.
        tick(LENGTH_MS + 1500);
        assertPlaying(0);
        assertEquals(1, service.getPosition() / 1000);

        activity.onOptionsItemSelected(option(R.id.repeat_mode_off));
        // With repeat off, reaching the end of the last row must stop the player and blank the
        // title.
        tapRow(last);
        tick(LENGTH_MS);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleOnPlaysInShuffledOrder() throws Exception {
        open(new Intent(host.app, screen));
        int size = list().getAdapter().getItemCount();
        activity.onOptionsItemSelected(option(R.id.repeat_mode_all));
        tapRow(1);

        // Shuffled again until the order differs from the list's, so the check tells them apart.
        int[] order;
        int tries = 0;
        do {
            activity.onOptionsItemSelected(option(R.id.shuffle_mode_on));
            order = shuffledOrder(service.getPlaylist());
        } while (isListOrderFrom(1, order) && ++tries < 50);
        // The shuffled order must begin with the row already playing, 1.
        assertEquals(1, order[0]);

        // Each tick ends one track. With size 3, k = 1, 2, 3 expects order[1], order[2] and then,
        // because repeat-all wraps, order[0] again through k % size.
        for (int k = 1; k <= size; k++) {
            tick(LENGTH_MS);
            assertPlaying(order[k % size]);
        }
    }

    @Test
    public void contextMenuStartResumePauseStopResetActOnRow() {
        open(new Intent(host.app, screen));

        // Each call passes a menu group id and a row, and the lines after it assert the state that
        // call must leave.
        contextItem(14, 2);
        assertPlaying(2);
        tick(3000);

        contextItem(16, 2);
        assertTrue(service.isPaused());
        contextItem(15, 2);
        assertPlaying(2);
        // The position kept across the pause and resume is the 3000 ms ticked earlier, which gives
        // 3.
        assertEquals(3, service.getPosition() / 1000);

        contextItem(18, 2);
        // Position drops below one second, and the label is redrawn as 0:00.
        assertEquals(0, service.getPosition() / 1000);
        assertEquals("0:00", text(R.id.time_current));

        // The same group on row 0 leaves the player playing, while on row 2 it stops the player
        // and blanks the title.
        contextItem(17, 0);
        assertTrue(service.isPlaying());
        contextItem(17, 2);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The AutoPlayTrack extra with value 2 makes the screen start row 2 without a tap. waitFor
        // keeps checking until the service reports playing.
        open(new Intent(host.app, screen).putExtra("AutoPlayTrack", 2));
        host.waitFor(() -> service.isPlaying());

        assertPlaying(2);
        assertEquals("0:10", text(R.id.time_total));
    }

    @Test
    public void unplayableTrackShowsServiceErrorAsTitle() {
        open(new Intent(host.app, screen));
        // Set after open(), so only the data sources set from here on make the provider throw.
        unplayable = true;
        tapRow(1);

        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // The title view shows the unable_to_play_track string, formatted with the track's title,
        // in place of the title itself.
        assertEquals(host.app.getString(R.string.unable_to_play_track, track(1).title),
                text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private void open(Intent intent) {
        // setup() brings the activity up to resumed. The wait below needs more than two rows
        // because the tests use rows up to 2.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 2);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioItem track(int position) {
        // Returns the adapter's own item object, so assertSame against the service's current item
        // checks identity, not equality.
        return ((TrackListAdapter) list().getAdapter()).getItem(position);
    }

    private void tapRow(int position) {
        // Scrolling and then host.run() lays the row out, so findViewHolderForAdapterPosition can
        // return its holder. A null holder fails the test with the row number.
        list().scrollToPosition(position);
        host.run();
        RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is not laid out", row);
        row.itemView.performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void contextItem(int group, int row) {
        // RoboMenuItem's constructor takes the row as the item id, which is passed alongside the
        // group id.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        host.run();
    }

    private MenuItem option(int id) {
        // Items come from the toolbar's menu, so an id missing from it fails here rather than as a
        // null inside onOptionsItemSelected.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    /** Advances the device's clock, running what falls due on the way. */
    private void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks the service, the playlist index, the title view and the pause button together, so the
     * row must be both playing and shown.
     */
    private void assertPlaying(int position) {
        assertTrue(service.isPlaying());
        assertSame(track(position), service.getCurrentItem());
        assertEquals(position, service.getPlaylist().getCurrentIndex());
        assertEquals(track(position).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    private static int[] shuffledOrder(Playlist playlist) throws Exception {
        // Reads Playlist's private order field by reflection. A rename of that field fails here at
        // getDeclaredField.
        Field order = Playlist.class.getDeclaredField("order");
        order.setAccessible(true);
        return (int[]) order.get(playlist);
    }

    /**
     * True when order is the list order rotated to begin at start: with start 1 and length 3, only
     * {1, 2, 0} matches.
     */
    private static boolean isListOrderFrom(int start, int[] order) {
        for (int k = 0; k < order.length; k++) {
            if (order[k] != (start + k) % order.length) {
                return false;
            }
        }
        return true;
    }
}
