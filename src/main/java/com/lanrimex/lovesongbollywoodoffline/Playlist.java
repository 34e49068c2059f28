/*
 * A Playlist holds an unmodifiable track list plus a current index and an optional shuffled order.
 * nextTrack, previousTrack and shuffle change those under the object's lock, and the getters read
 * the volatile fields without it. PlaylistExpander is filled on a worker thread from resource
 * arrays, expands .m3u entries from assets or HTTP, and build() turns its tracks into a Playlist.
 * PlaylistStorage saves a Playlist to a JSON file in the app's files dir and reads it back. Both
 * helpers use the same PENDING, RUNNING, DONE, FAILED and CANCELLED states, and their start and
 * finish never overwrite a CANCELLED set from another thread.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track and play modes. The tracks never change once
 * the playlist is built, so other threads may read size() and getItem(); the current index and
 * the shuffled order change under the playlist's lock.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * One generator is shared by every playlist's shuffle; java.util.Random is thread-safe.
     */
    private static final Random random = new Random();

    /**
     * The application context, set by AudioApplication at start. The managers build their
     * expander with PlaylistExpander(id, title), which has no context, and addTracks needs one to
     * read a bundled .m3u.
     */
    static Context appContext;

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Only AUTOMATIC lets ONE_TRACK repeat; a MANUAL skip always moves on.
     */
    public enum AdvanceSource { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String folder;
    public String category;
    public String description;
    public String tag;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * No navigation method here writes it, and toJson leaves it out, so a loaded playlist keeps
     * the Stopped default.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * startIndex and startPosition are copied from the expander and through JSON, but the
     * navigation methods here never read them.
     */
    public int startIndex;
    public int startPosition;

    private final List<AudioItem> items;
    /**
     * -1 means there is no current track. The field is volatile so that getCurrentIndex and
     * getCurrentItem, which take no lock, see the last value set under the lock.
     */
    private volatile int currentIndex = -1;
    // The shuffled play order: order[k] is the index of the k-th track to play. Null until shuffled.
    private volatile int[] order;

    private Playlist(List<AudioItem> items) {
        // Because the list is copied, tracks added to the expander afterwards do not reach a built
        // playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Indices out of range, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        // currentIndex is read once, so a concurrent change yields either the old track or the new
        // one, never an exception.
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves no current track (-1).
     */
    public synchronized void setCurrentIndex(int index) {
        // Example: in a 3-track list, 5 and -2 both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal copy of a track is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // When uris repeat, the first track with that uri wins; a null uri never matches.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The track's uri, the key of its cache entry; null for an invalid index.
     */
    public String getTrackId(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * True for the current track, the one the player's pause, stop and restart act on.
     */
    public boolean isIndexAvailable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the next track in play order and returns the new current index, or -1 when
     * playback stops at the end (the current track stays). ALL_TRACKS wraps to the first track;
     * ONE_TRACK keeps the current track on automatic advance only.
     */
    public synchronized int nextTrack(AdvanceSource source) {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
            return -1;
        }
        // ONE_TRACK without a valid current track falls through to a normal advance.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // In SHUFFLE mode this may create the shuffled order on first use.
        int[] playOrder = playOrder();
        // With no current track positionOf gives -1, so the first track in play order is chosen.
        int position = positionOf(playOrder, currentIndex) + 1;
        // Example: 3 tracks in list order with currentIndex 2 gives position 3, which is past the
        // end, so OFF and ONE_TRACK return -1 while ALL_TRACKS moves to index 0.
        if (position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns the new current index. From the
     * first track ALL_TRACKS wraps to the last; otherwise the first track stays current.
     */
    public synchronized int previousTrack() {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
            return -1;
        }
        int[] playOrder = playOrder();
        // With no current track the position is -1, which reaches the else branch and picks the
        // first track in play order.
        int position = positionOf(playOrder, currentIndex);
        if (position > 0) {
            position--;
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            position = size - 1;
        } else {
            position = 0;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /**
     * Makes a new random play order that starts with the current track. The list order that the
     * screens show does not change.
     */
    public synchronized void shuffle() {
        // A snapshot of the current index; the lock keeps it stable for the whole method.
        int current = currentIndex;
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != current) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int[] newOrder = new int[items.size()];
        int k = 0;
        // With no current track every index is shuffled; otherwise the current one goes first so
        // playback continues from it. For example, current 1 of 4 tracks gives 1 followed by 0, 2
        // and 3 in random order.
        if (isValidIndex(current)) {
            newOrder[k++] = current;
        }
        for (Integer i : rest) {
            newOrder[k++] = i;
        }
        // The array is assigned only once it is complete, so unlocked readers of the volatile
        // field never see it half filled.
        order = newOrder;
    }

    /**
     * Same playlist: the same non-null id.
     */
    public boolean isSameAs(Playlist o) {
        // A null id makes this false even for the same object.
        return o != null && id != null && id.equals(o.id);
    }

    /**
     * This object, or a playlist with the same id, the same tracks in the same list order and
     * the same current track.
     */
    public boolean isEqualTo(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Modes, the shuffled order and all metadata except id are not compared; matchesPlaylist
        // is the one that compares play order.
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks (by uri) in the same play order.
     */
    public boolean matchesPlaylist(Playlist o) {
        if (o == null || o.size() != size()) {
            return false;
        }
        // Each side uses its current order without creating one, so a SHUFFLE playlist that has
        // not been shuffled yet is compared in list order.
        int[] mine = currentOrder();
        int[] theirs = o.currentOrder();
        for (int k = 0; k < mine.length; k++) {
            // Tracks are compared at each play position, not by list index, so two playlists in
            // different list orders match when their shuffled orders line up.
            if (!AudioItem.areSame(items.get(mine[k]), o.items.get(theirs[k]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only logs the calling thread's name; no playlist is touched.
     */
    public static void logState() {
        Log.d(TAG, "Syncing playlist state on thread " + Thread.currentThread().getName());
    }

    /**
     * True when any entry's type word names a playlist file (.m3u), which must be expanded.
     * The files array is not needed to tell.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        for (String type : types) {
            if (AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    // The play order, made when SHUFFLE has none yet.
    private synchronized int[] playOrder() {
        // In SEQUENTIAL mode a stored shuffled order is kept but ignored, so switching back to
        // SHUFFLE resumes it.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] shuffled = order;
            // A missing order, or one whose length differs from the track count, is rebuilt with
            // the current track first.
            if (shuffled == null || shuffled.length != items.size()) {
                shuffle();
            }
        }
        return currentOrder();
    }

    // The play order as it stands: the shuffled one in SHUFFLE mode, else the list order.
    private int[] currentOrder() {
        int[] shuffled = order;
        // The length is also checked here, so an out-of-date order is never returned even though
        // this method does not rebuild it.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffled != null && shuffled.length == items.size()) {
            return shuffled;
        }
        // A fresh identity array on every call, for example {0,1,2} for 3 tracks.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * A linear search that returns -1 when the index is absent, which is always the case for -1
     * itself.
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int k = 0; k < playOrder.length; k++) {
            if (playOrder[k] == index) {
                return k;
            }
        }
        return -1;
    }

    private static boolean isHttp(String uri) {
        return uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * Builds a Playlist from the four track arrays (type words: see AudioItem.Source.fromType).
     * addTracks runs on a manager's worker thread and may be cancelled from the main thread.
     */
    public static class PlaylistExpander {

        /**
         * Used as both the connect and the read timeout of .m3u downloads.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String storageKey;
        public String playlistId;
        public String title;
        /**
         * The asset folder that addPlaylistFile puts in front of .m3u paths that are not URLs.
         */
        public String folder = "audio";
        public String category;
        public String description;
        public String tag;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int startIndex;
        public int startPosition;

        /**
         * Only the worker thread appends to this list; build() copies it, so it sees only the
         * tracks added before the call.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile so that the worker's loops see a cancel() made on the main thread at their next
         * check.
         */
        private volatile PlaylistStorage.LoadState state = PlaylistStorage.LoadState.PENDING;

        /**
         * The context is not kept; addPlaylistFile uses the static appContext instead.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * Adds the arrays' tracks as they are: playlist-type entries are not expanded.
         */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // titles, descriptions and types must each be at least as long as files, or
            // ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        /**
         * Adds the arrays' tracks, each playlist-type entry replaced by the entries of its .m3u
         * (an asset path under folder, or an http(s) URL). Stops early when cancelled; a file
         * that can't be read fails the expansion, and build() then returns null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // If cancel came before this call, nothing is added.
            if (!start()) {
                return this;
            }
            try {
                // The cancel check runs before every entry, and addPlaylistFile also checks it on
                // each line.
                for (int i = 0; i < files.length && state != PlaylistStorage.LoadState.CANCELLED; i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                    if (source == AudioItem.Source.PLAYLIST) {
                        addPlaylistFile(files[i], descriptions[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
                // This is also reached after a cancel; finish leaves CANCELLED in place.
                finish(PlaylistStorage.LoadState.DONE);
            } catch (IOException e) {
                Log.w(TAG, "Unable to expand playlist " + playlistId, e);
                finish(PlaylistStorage.LoadState.FAILED);
            }
            return this;
        }

        public boolean isPending() {
            return state == PlaylistStorage.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.LoadState.CANCELLED;
        }

        /**
         * Synchronized with start and finish, so a cancel cannot slip in between their check and
         * their write.
         */
        public synchronized void cancel() {
            state = PlaylistStorage.LoadState.CANCELLED;
        }

        /**
         * The playlist with the tracks added so far (also after a cancel), no current track; null
         * when the expansion failed.
         */
        public Playlist build() {
            // A PENDING or RUNNING expander still builds, using whatever tracks exist at that
            // moment.
            if (state == PlaylistStorage.LoadState.FAILED) {
                return null;
            }
            // The new playlist has currentIndex -1 and no shuffled order, whatever startIndex
            // holds.
            Playlist playlist = new Playlist(tracks);
            playlist.id = playlistId;
            playlist.title = title;
            playlist.folder = folder;
            playlist.category = category;
            playlist.description = description;
            playlist.tag = tag;
            // Null modes keep the playlist's own defaults, OFF and SEQUENTIAL.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            playlist.startIndex = startIndex;
            playlist.startPosition = startPosition;
            return playlist;
        }

        // PENDING -> RUNNING, unless cancelled first.
        private synchronized boolean start() {
            if (state == PlaylistStorage.LoadState.CANCELLED) {
                return false;
            }
            // This also moves DONE or FAILED back to RUNNING, so an expander accepts a second
            // addTracks call.
            state = PlaylistStorage.LoadState.RUNNING;
            return true;
        }

        // A cancel is never overwritten.
        private synchronized void finish(PlaylistStorage.LoadState end) {
            if (state != PlaylistStorage.LoadState.CANCELLED) {
                state = end;
            }
        }

        /**
         * Adds the entries of an .m3u: one path or URL a line; '#' lines are comments except
         * "#EXTINF:<secs>,<title>", which titles the next entry. An entry without a title is
         * titled by its file name. URLs are remote files, other paths assets under folder.
         */
        private void addPlaylistFile(String path, String entryDescription) throws IOException {
            HttpURLConnection connection = null;
            InputStream in;
            if (isHttp(path)) {
                connection = (HttpURLConnection) new URL(path).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode opens the connection; any code other than 200, including other
                // 2xx codes, fails the expansion.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + path);
                }
                in = connection.getInputStream();
            } else {
                // A null or empty folder opens the asset path as given; otherwise "songs.m3u"
                // under folder "audio" opens "audio/songs.m3u".
                boolean noFolder = folder == null || folder.length() == 0;
                in = appContext.getAssets().open(noFolder ? path : folder + "/" + path);
            }
            try {
                // Lines are decoded as UTF-8 whatever the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String entryTitle = null;
                String line;
                // A cancel stops reading at the next line, and the entries already added stay.
                while ((line = reader.readLine()) != null && state != PlaylistStorage.LoadState.CANCELLED) {
                    line = line.trim();
                    if (line.length() == 0) {
                        continue;
                    }
                    if (line.startsWith("#")) {
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // "#EXTINF:215,Title" gives "Title"; without a comma the pending title
                            // is cleared.
                            entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        }
                        continue;
                    }
                    // Entry paths are kept as written, without the folder in front.
                    AudioItem.Source source = isHttp(line) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
                    String entryName = (entryTitle != null && entryTitle.length() > 0) ? entryTitle : fileName(line);
                    tracks.add(new AudioItem(line, entryName, entryDescription, source));
                    // The reset makes an #EXTINF title apply to the next entry only.
                    entryTitle = null;
                }
            } finally {
                // This close also runs on a cancel and on a read error, which addTracks turns into
                // FAILED.
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // "http://host/dir/song.mp3?x=1" -> "song.mp3", "dir/song6.ogg" -> "song6.ogg".
        private static String fileName(String uri) {
            String path = uri;
            if (isHttp(path) && path.indexOf('?') >= 0) {
                path = path.substring(0, path.indexOf('?'));
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            // A path ending in '/' has an empty name, so the whole uri is returned.
            return name.length() > 0 ? name : uri;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and loads it back. The state is written by the
     * worker thread and set to CANCELLED from the main thread.
     */
    public static class PlaylistStorage {

        public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * volatile so that a CANCELLED set on the main thread is seen by the worker between steps.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist was saved, in ms since the epoch.
         */
        public long timestamp;

        /**
         * Only a successful load replaces it; otherwise it keeps the constructor's playlist, or
         * null.
         */
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads filename from the app's files. A missing file throws FileNotFoundException; a
         * broken one leaves the state FAILED without an exception.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before the call skips the read entirely, without an exception.
            if (!start()) {
                return;
            }
            String text;
            try {
                // Every read error, including FileNotFoundException, sets FAILED before it is
                // rethrown.
                text = readFile(new File(context.getFilesDir(), filename));
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            // A cancel during the read skips parsing, so the previous playlist and timestamp stay.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                // fromJson throws JSONException for a missing required key (tracks, uri, source,
                // modes, start values, currentIndex) and IllegalArgumentException for an unknown
                // enum name; both end as FAILED.
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                // The timestamp is required as well; playlist and timestamp are set only after
                // both reads succeed.
                timestamp = json.getLong(KEY_TIMESTAMP);
                playlist = loaded;
                finish(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Broken playlist file " + filename, e);
                finish(LoadState.FAILED);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp to filename in the app's
         * files.
         */
        public void save(Context context, String filename) throws IOException {
            // The result of start is not used: a cancelled storage still writes the file, and its
            // state stays CANCELLED.
            start();
            try {
                long now = System.currentTimeMillis();
                // toJson needs a playlist, so the storage must have been given one or have loaded
                // one.
                JSONObject json = toJson(playlist);
                json.put(KEY_TIMESTAMP, now);
                writeFile(new File(context.getFilesDir(), filename), json.toString());
                // The field changes only after the file is written, so a failed write keeps the
                // old timestamp.
                timestamp = now;
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Unable to write playlist " + filename, e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist that was loaded (or given to the constructor).
         */
        public Playlist toPlaylist(Context context) {
            // context is not used.
            return playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * These are the same cancel-keeping transitions as the expander's start and finish.
         */
        private synchronized boolean start() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private synchronized void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        // JSON keys. Absent keys stand for null strings; enums are stored by name.
        private static final String KEY_TIMESTAMP = "timestamp";
        private static final String KEY_ID = "id";
        private static final String KEY_TITLE = "title";
        private static final String KEY_FOLDER = "folder";
        private static final String KEY_CATEGORY = "category";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_TAG = "tag";
        private static final String KEY_REPEAT_MODE = "repeatMode";
        private static final String KEY_SHUFFLE_MODE = "shuffleMode";
        private static final String KEY_START_INDEX = "startIndex";
        private static final String KEY_START_POSITION = "startPosition";
        private static final String KEY_CURRENT_INDEX = "currentIndex";
        private static final String KEY_ORDER = "order";
        private static final String KEY_TRACKS = "tracks";
        private static final String KEY_URI = "uri";
        private static final String KEY_ARTIST = "artist";
        private static final String KEY_ALBUM = "album";
        private static final String KEY_YEAR = "year";
        private static final String KEY_SOURCE = "source";

        // playerState is not kept: a reloaded playlist is not playing until the service says so.
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put with a null value removes the key, so null strings are written as
            // absent keys.
            json.put(KEY_ID, p.id);
            json.put(KEY_TITLE, p.title);
            json.put(KEY_FOLDER, p.folder);
            json.put(KEY_CATEGORY, p.category);
            json.put(KEY_DESCRIPTION, p.description);
            json.put(KEY_TAG, p.tag);
            json.put(KEY_REPEAT_MODE, p.repeatMode == null ? null : p.repeatMode.name());
            json.put(KEY_SHUFFLE_MODE, p.shuffleMode == null ? null : p.shuffleMode.name());
            json.put(KEY_START_INDEX, p.startIndex);
            json.put(KEY_START_POSITION, p.startPosition);
            // -1 is written when there is no current track, and fromJson's setCurrentIndex reads
            // it back as -1.
            json.put(KEY_CURRENT_INDEX, p.currentIndex);
            // The shuffled order is saved even in SEQUENTIAL mode.
            int[] shuffled = p.order;
            if (shuffled != null) {
                JSONArray orderJson = new JSONArray();
                for (int index : shuffled) {
                    orderJson.put(index);
                }
                json.put(KEY_ORDER, orderJson);
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put(KEY_URI, item.uri);
                track.put(KEY_TITLE, item.title);
                track.put(KEY_DESCRIPTION, item.description);
                track.put(KEY_ARTIST, item.artist);
                track.put(KEY_ALBUM, item.album);
                track.put(KEY_YEAR, item.year);
                // Source is stored by enum name, which fromJson requires; a null source drops the
                // key, and loading that file fails.
                track.put(KEY_SOURCE, item.source == null ? null : item.source.name());
                tracks.put(track);
            }
            json.put(KEY_TRACKS, tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Required: a missing tracks array throws JSONException.
            JSONArray tracks = json.getJSONArray(KEY_TRACKS);
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and source are required; title and description may be absent or null.
                AudioItem item = new AudioItem(
                        track.getString(KEY_URI),
                        string(track, KEY_TITLE),
                        string(track, KEY_DESCRIPTION),
                        AudioItem.Source.valueOf(track.getString(KEY_SOURCE))
                );
                item.artist = string(track, KEY_ARTIST);
                item.album = string(track, KEY_ALBUM);
                item.year = string(track, KEY_YEAR);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = string(json, KEY_ID);
            p.title = string(json, KEY_TITLE);
            p.folder = string(json, KEY_FOLDER);
            p.category = string(json, KEY_CATEGORY);
            p.description = string(json, KEY_DESCRIPTION);
            p.tag = string(json, KEY_TAG);
            // Modes are required names, and an unknown name throws IllegalArgumentException, which
            // load also catches.
            p.repeatMode = RepeatMode.valueOf(json.getString(KEY_REPEAT_MODE));
            p.shuffleMode = ShuffleMode.valueOf(json.getString(KEY_SHUFFLE_MODE));
            p.startIndex = json.getInt(KEY_START_INDEX);
            p.startPosition = json.getInt(KEY_START_POSITION);
            // Checked against the loaded tracks, so an index out of range becomes -1.
            p.setCurrentIndex(json.getInt(KEY_CURRENT_INDEX));
            JSONArray orderJson = json.optJSONArray(KEY_ORDER);
            if (orderJson != null) {
                int[] shuffled = new int[orderJson.length()];
                for (int k = 0; k < shuffled.length; k++) {
                    shuffled[k] = orderJson.getInt(k);
                }
                // The length is not checked here; currentOrder ignores an order of the wrong
                // length, and playOrder rebuilds it.
                p.order = shuffled;
            }
            return p;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for an absent key and for JSON null, so both read as a null
            // string.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                // Reads the whole file into memory in chunks of 4096 chars.
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                return text.toString();
            } finally {
                in.close();
            }
        }

        private static void writeFile(File file, String text) throws IOException {
            // Replaces any existing file's content and encodes the text as UTF-8, which matches
            // readFile.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(text);
            } finally {
                // Closing the writer also closes the file stream underneath it.
                writer.close();
            }
        }
    }
}
