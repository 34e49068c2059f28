/*
 * Checks how Playlist moves between tracks under each repeat mode, shuffle mode and advance
 * source, and how it compares to another Playlist. It also checks how PlaylistExpander expands M3U
 * entries fetched from a local HttpServer. Each test gets a fresh server on a free loopback port.
 * The serve method registers fixed responses on it, and tracks builds playlists that hold only
 * bundled assets. The cancel test runs the expansion on a worker thread and uses two latches, so
 * that cancel lands while the playlist file is still being read.
 */
package com.lanrimex.lovesongbollywoodoffline;

import static com.lanrimex.lovesongbollywoodoffline.Playlist.AdvanceSource.AUTOMATIC;
import static com.lanrimex.lovesongbollywoodoffline.Playlist.AdvanceSource.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The rules of Playlist and PlaylistExpander that the playlist jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so the real port is read back from getAddress
        // only after the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Delay 0 stops at once; each test builds its own server, so contexts registered by one
        // test never answer another.
        server.stop(0);
    }

    /** n bundled tracks t0.ogg ... */
    private static Playlist tracks(String id, int n) {
        // The same name array goes into the first three arguments of addTracks, so getTrackId(i)
        // later reads back "t" + i + ".ogg", as the shuffle test asserts.
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, "Title").addTracks(files, files, files, types).build();
    }

    private void serve(String path, int code, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, not the char count; for the empty 404 body it is 0,
            // which HttpServer sends as a chunked response with no data.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndAdvanceSource() {
        Playlist p = tracks("a", 3);
        // With no current track, both advance sources start at index 0.
        assertEquals("no current track starts at the first", 0, p.nextTrack(MANUAL));
        assertEquals(1, p.nextTrack(AUTOMATIC));
        assertEquals(2, p.nextTrack(MANUAL));
        // OFF stops at the end, the last track stays current; previous stays at the first.
        assertEquals(-1, p.nextTrack(AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertEquals(0, p.previousTrack());

        // repeatMode is a plain field, so the change takes effect on the very next nextTrack or
        // previousTrack call.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("wraps back", 2, p.previousTrack());
        assertEquals("wraps on", 0, p.nextTrack(AUTOMATIC));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, AUTOMATIC returns the current index again (0 stays 0), while MANUAL
        // behaves like OFF: 0 goes to 1, and from 2 it returns -1 without wrapping.
        assertEquals("repeats on automatic advance", 0, p.nextTrack(AUTOMATIC));
        assertEquals("a user's next moves on", 1, p.nextTrack(MANUAL));
        p.setCurrentIndex(2);
        assertEquals("does not wrap", -1, p.nextTrack(MANUAL));
        // An empty playlist has nowhere to go, so it returns -1 whatever the source.
        assertEquals(-1, tracks("e", 0).nextTrack(MANUAL));
    }

    @Test
    public void shuffledOrderPlaysEachTrackOnceFromTheCurrentOne() {
        Playlist p = tracks("s", 8);
        // shuffle() runs with SHUFFLE already set and current index 5, so 5 heads the play order
        // and counts as played[0] without a nextTrack call.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(5);
        p.shuffle();
        int[] played = new int[8];
        played[0] = 5;
        Set<Integer> seen = new HashSet<>();
        seen.add(5);
        // Seven MANUAL steps plus the starting track cover all 8 tracks; a repeat makes seen.add
        // return false and fails the test.
        for (int k = 1; k < 8; k++) {
            played[k] = p.nextTrack(MANUAL);
            assertTrue("each track once", seen.add(played[k]));
        }
        assertEquals("OFF stops after the last in play order", -1, p.nextTrack(AUTOMATIC));
        // The current track is played[7], so seven previous calls must return played[6] down to
        // played[0].
        for (int k = 6; k >= 0; k--) {
            assertEquals("previous walks the same order back", played[k], p.previousTrack());
        }
        for (int i = 0; i < 8; i++) {
            assertEquals("the shown order stays", "t" + i + ".ogg", p.getTrackId(i));
        }
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS the step after the last track in play order wraps to played[0], the
        // first in play order, not to list index 0.
        p.setCurrentIndex(played[7]);
        assertEquals(played[0], p.nextTrack(MANUAL));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(3);
        // Switching to SEQUENTIAL ignores the shuffled order at once: from index 3 the next is 4.
        assertEquals("back to the list order", 4, p.nextTrack(MANUAL));
    }

    @Test
    public void sameAsEqualToAndMatchesPlaylist() {
        Playlist a = tracks("id", 8);
        Playlist b = tracks("id", 8);
        assertTrue(a.isSameAs(b));
        assertFalse(a.isSameAs(tracks("other", 8)));
        // Two playlists with null ids never count as the same, even with identical tracks.
        assertFalse(tracks(null, 8).isSameAs(tracks(null, 8)));
        assertTrue(a.isEqualTo(b));
        assertTrue(a.matchesPlaylist(b));
        assertTrue("other ids, same tracks", a.matchesPlaylist(tracks("other", 8)));
        assertFalse(a.matchesPlaylist(tracks("id", 7)));

        // isEqualTo also compares the current track, while matchesPlaylist compares only the
        // tracks and their order.
        b.setCurrentIndex(1);
        assertFalse("another current track", a.isEqualTo(b));
        a.setCurrentIndex(1);
        assertTrue(a.isEqualTo(b));

        a.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A shuffle may reproduce the list order by chance, so up to 20 shuffles are tried until
        // the play order differs; with 8 tracks, staying in list order every time is very
        // unlikely.
        for (int i = 0; i < 20 && a.matchesPlaylist(b); i++) {
            a.shuffle();
        }
        assertFalse("another play order", a.matchesPlaylist(b));
        assertTrue("the list order is the same", a.isEqualTo(b));
    }

    @Test
    public void addTracksExpandsAnM3uOverHttp() {
        // The M3U mixes an EXTINF title, a comment, a blank line, a relative path padded with
        // spaces, an EXTINF with no title, and a URL with a query. The three entries it yields
        // take the place of the "playlist" entry, so with the stream there are 4 items.
        serve("/list.m3u", 200, "#EXTM3U\n#EXTINF:120,Remote One\n" + base + "/a.mp3\n"
                + "# a comment\n\n  sub/b.ogg  \n#EXTINF:-1,\n" + base + "/dir/c.mp3?x=1\n");
        serve("/gone.m3u", 404, "");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("h", "H");
        Playlist p = expander.addTracks(new String[] {"live", base + "/list.m3u"}, new String[] {"Live", "List"},
                new String[] {"d1", "d2"}, new String[] {"stream", "playlist"}).build();
        assertEquals(4, p.size());
        assertTrue(p.getItem(0).source.isLive());
        assertEquals("Remote One", p.getItem(1).title);
        assertEquals(base + "/a.mp3", p.getItem(1).uri);
        assertTrue(p.getItem(1).isDownloadable());
        assertEquals("sub/b.ogg", p.getItem(2).uri);
        // With no EXTINF line, the title is the last path segment of the trimmed uri.
        assertEquals("b.ogg", p.getItem(2).title);
        assertTrue(p.getItem(2).isLocalAsset());
        assertEquals("an empty EXTINF title takes the file name", "c.mp3", p.getItem(3).title);
        assertTrue(p.getItem(3).isShareable());

        Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("f", "F");
        // One unreadable playlist makes build() return null, even though the asset entry before it
        // was fine.
        assertNull("an unreadable playlist file fails the expansion", failing.addTracks(
                new String[] {"one.ogg", base + "/gone.m3u"}, new String[] {"1", "2"},
                new String[] {"", ""}, new String[] {"asset", "playlist"}).build());
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // firstSent tells the test that the first line has been flushed; release holds back the
        // second line, so cancel is called mid-read.
        CountDownLatch firstSent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow.m3u", exchange -> {
            // Length 0 makes the response chunked, so each line can be flushed on its own.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write((base + "/one.mp3\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                firstSent.countDown();
                // The wait is bounded so that a failed test cannot leave the handler blocked for
                // good.
                release.await(10, TimeUnit.SECONDS);
                out.write((base + "/two.mp3\n").getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("c", "C");
        // addTracks blocks while the slow response is read, so it runs on its own thread while the
        // test cancels; build is called only after join.
        Thread worker = new Thread(() -> expander.addTracks(new String[] {base + "/slow.m3u", "after.ogg"},
                new String[] {"", ""}, new String[] {"", ""}, new String[] {"playlist", "asset"}));
        worker.start();
        assertTrue(firstSent.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        // Releasing after cancel lets the pending read finish, so the worker can return; join
        // waits at most 10 seconds.
        release.countDown();
        worker.join(10000);
        assertTrue(expander.isCancelled());
        Playlist p = expander.build();
        // Fewer than 3 items and no "after.ogg" show that cancel cut the remote list short and
        // skipped the entries after it.
        assertTrue("stops early", p.size() < 3);
        assertEquals(-1, p.indexOfUri("after.ogg"));
    }
}
