/*
 * A background IntentService that loads, expands and saves a Playlist on its worker thread. It
 * reports each outcome by local broadcast and mirrors its progress into a SharedPreferences status
 * entry, which other components read through the static helpers. onHandleIntent dispatches on the
 * intent action. Load reads a stored playlist through PlaylistStorage and checks its age; expand
 * builds a fuller playlist from four resource string arrays, starting from the static current
 * playlist; save writes the current playlist to a file. A cancel intent is handled in
 * onStartCommand, which flags and cancels the in-flight storage or expander; onHandleIntent checks
 * those flags after the work returns.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621043_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus, used to fill EXTRA_STATUS in broadcasts and read by
     * onDestroy. It is volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced by every load and save, so a cancel reaches only the most recent storage.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class, so after a cancel, every later load or expand handled
     * by the same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance. It is set by the loaded and expanded broadcasts
     * and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * One day, or 86,400,000 ms. This is the default when a load intent
     * carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String PREFS_NAME = "com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager";
    /**
     * Has no trailing dot; the extra keys below add their own ".extra." segment.
     */
    private static final String EXTRA_PREFIX = "com.example.lovesongbollywoodoffline.PlaylistManager";

    /**
     * Ends with a dot, so commands read "...PlaylistManager.action.LOAD" and broadcasts sit under
     * "...PlaylistManager.broadcast.".
     */
    public static final String ACTION_PREFIX = "com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.";
    public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    public Audio621043_PlaylistManager() {
        super("Audio621043_PlaylistManager");
    }

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist, because that check
     * applies only when the age limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio621043_PlaylistManager.ACTION_LOAD, null, context, Audio621043_PlaylistManager.class);
        intent.putExtra(Audio621043_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio621043_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    //Instead of a binder, this service uses static member data for communicating with other components (especially the AudioService).
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a bound service or a
     * live instance. It returns UNKNOWN when no entry exists; the stored value is written only by
     * saveStatusPref as an enum name, so valueOf can parse it.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return  status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled by setting its state directly, but a storage that is
        // saving (status SAVING) is left running.
        if ((status != LoadStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because IntentService queues intents and runs onHandleIntent one
        // at a time. A cancel queued behind a load would only arrive after the load finished;
        // onStartCommand runs at once on the main thread. The intent is still passed to super and
        // reaches onHandleIntent, which ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted first, so isLoadingOrExpanding reports true while the load runs.
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day; createLoadIntent passes 0 instead.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Report a cancelled load/expand operation instead of its result
            if (cancelled || (storage != null) && storage.isCancelled() || (expander != null) && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left
            // LOADING when storage reported failure. The not-loaded broadcast carries that status.
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Expansion starts from the playlist made current by an earlier load or by
            // setCurrentPlaylist. Its id, title, shuffle, repeat, start index and start position
            // carry over to the expanded playlist.
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Each resource id defaults to 0 when its extra is missing.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when the extra is true and the filename is not the empty string.
            // A null filename passes this test, but savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean needsSaving = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel that arrived before expansion skips the resource work entirely.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so onStartCommand or onDestroy can cancel it while
                    // addTracks and build run.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.startIndex = playlist.startIndex;
                        expander.repeatMode = playlist.repeatMode;
                        expander.startPosition = playlist.startPosition;
                        expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build returns, so a cancel during expansion overrides any playlist
            // that was built.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Order: status EXPANDED, AudioService notified, then the broadcast makes the expanded
            // playlist current. An optional save follows, which moves the status on to SAVING and
            // then SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (needsSaving) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; if there is none, savePlaylist sets
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled by onStartCommand. Nothing to do in onHandleIntent.
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH; stale, missing, failed, cancelled and
     * IO-error loads return null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            LoadStatus errorStatus = null;
            try {
                // Age is measured from just before the load. With a limit of 86,400,000 ms and a
                // timestamp 90,000,000 ms before mark, loadAge is 90,000,000, which exceeds the
                // limit, so the result is STALE. A negative age, meaning a timestamp later than
                // mark, is also STALE.
                long mark = System.currentTimeMillis();
                storage.load(this, filename);
                if ((storage.isCancelled() || storage.isFailed())) {
                    return null;
                }
                final long loadAge = mark - storage.timestamp;
                if ((maxAgeMillisecs > 0) && ((loadAge < 0) || (loadAge > maxAgeMillisecs))) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }
                // AudioService is told before onHandleIntent sends the loaded broadcast that makes
                // this playlist current.
                loadedPlaylist = storage.toPlaylist(this);
                setStatus(LoadStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                errorStatus = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = LoadStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it builds a
     * fresh storage from the playlist, then either sets SAVED and sends the saved broadcast, or on
     * IOException sets ERROR_SAVING and sends an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Updates both the field, used by this instance's broadcasts, and the preference, used by the
     * static getStatus readers.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(final String prefKey, LoadStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
        setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, which tells receivers why nothing was loaded.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Always includes the status name. Filename and playlist id are added only when non-null, so
     * receivers must check that each extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
