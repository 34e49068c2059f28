/*
 * A started and bound Service that holds one MediaPlayer at a time along with the current
 * Playlist. onStartCommand dispatches the actions. PLAY either asks another playlist to load,
 * which its manager later hands over through onPlaylistLoaded or onPlaylistExpanded on the main
 * thread, or it resumes or starts a track. playTrack releases the old player, builds a new one and
 * prepares it asynchronously. The listeners compare each callback's player with the current one,
 * so stale callbacks are ignored. Every state change goes through setState, which mirrors it into
 * the playlist and broadcasts it; track, text, position and error changes are broadcast as well.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. Screens bind it (action START) and send it the
 * PLAY, PAUSE, STOP, NEXT and PREV actions; it reports through local broadcasts.
 */
public class AudioService extends Service {

    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.example.lovesongbollywoodoffline.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Cache map whose downloaded copies are played instead of their URLs.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running instance, for the playlist managers' static calls. Set in onCreate, cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Index played when the pending playlist arrives (or when PLAY names no valid index).
     */
    public int startIndex;

    /**
     * Set by a PLAY for a playlist not yet loaded, or by setAutoStart, and cleared when that
     * playlist arrives. Together with pendingPlaylistId it decides whether playlistArrived plays
     * anything.
     */
    private boolean autoStart;
    private String pendingPlaylistId;

    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * -1 until a track starts. playTrack compares against it, so replaying the same index resends
     * the title text but not TRACK_CHANGED.
     */
    private int trackIndex = -1;
    private String trackTitle = "";
    /**
     * True only while the source is the URL itself, not an asset or a cached copy.
     */
    private boolean streaming;

    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A released player's late callback is ignored.
            if (mp != player) {
                return;
            }
            // Preparing turns into Playing only here, so isPlayerReady stays false while a track
            // is preparing.
            mp.start();
            setState(PlayerState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // The playlist applies the repeat and shuffle rules; -1 means stop.
            int index = playlist != null ? playlist.nextTrack(Playlist.AdvanceSource.AUTOMATIC) : -1;
            if (index >= 0) {
                playTrack(index);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // After a player is released, player is either a new one or null, so an error from the
            // old player is ignored.
            if (mp == player) {
                failTrack();
            }
            // Handled: no completion callback follows.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared only while it still points here, so a newer instance
        // keeps its registration.
        if (instance == this) {
            instance = null;
        }
        // Releases the player and sends one final Stopped broadcast.
        if (playerState != PlayerState.Stopped) {
            stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.nextTrack(Playlist.AdvanceSource.MANUAL));
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.previousTrack());
            }
        }
        // START (the bind action) and unknown actions do nothing.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // -1 when the intent names no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id, or the id of the playlist already held, means the current playlist and goes
        // on to resume or play.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another playlist: ask its manager to load it and play once it arrives.
            pendingPlaylistId = playlistId;
            // The index is kept as given, even -1; playlistArrived replaces an invalid index with
            // 0.
            startIndex = index;
            autoStart = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                trackTitle = title;
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // Nothing plays until the handover arrives. If the send fails, autoStart stays
                    // set and the service keeps waiting for that id.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // Resumes only when paused and the request names no track or names the paused one,
        // compared by uri. For example, PLAY with index 3 while track 3 is paused resumes it; with
        // index 4 it starts track 4 from the beginning.
        if (
                playerState == PlayerState.Paused
                        && (index < 0 || (playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)))
                ) {
            // Resume the paused track.
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // An out-of-range index, including -1, falls back to startIndex. With no playlist,
        // playTrack returns without doing anything.
        if (playlist != null && !playlist.isValidIndex(index)) {
            index = startIndex;
        }
        playTrack(index);
    }

    private void playOrStop(int index) {
        if (index >= 0) {
            playTrack(index);
        } else {
            stop();
        }
    }

    /**
     * Starts preparing the playlist's track at index; it plays once prepared.
     */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before the new one is created, so at most one MediaPlayer is
        // held.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        boolean indexChanged = index != trackIndex;
        trackIndex = index;
        currentItem = item;
        // A null or empty title falls back to the uri, which the broadcasts and the error text
        // then show.
        trackTitle = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        streaming = false;

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // Preparing is broadcast first, then TRACK_CHANGED and the new text, all before
        // preparation starts.
        setState(PlayerState.Preparing);
        if (indexChanged) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle);
        broadcast(textIntent);

        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failTrack();
        }
    }

    /**
     * A bundled file from assets, else a downloaded copy from the cache, else the URL itself.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isLocalAsset()) {
            String folder = playlist.folder;
            // Asset uris are relative to the playlist folder: folder "songs" and uri "a.mp3" open
            // "songs/a.mp3", and with no folder the uri is used as it is.
            String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed right away.
                afd.close();
            }
            return;
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // A cached copy is used only when its entry is marked available and its file is still on
        // storage; otherwise streaming is set and the URL goes to the player.
        if (cacheMap != null && cacheMap.isAvailable(item.uri)) {
            String path = cacheMap.getFilePath(item.uri);
            if (path != null && new File(path).exists()) {
                player.setDataSource(path);
                return;
            }
        }
        streaming = true;
        player.setDataSource(item.uri);
    }

    /**
     * The current track can't be played: stop, then report it. Stopped goes out first because
     * the screens blank the title on Stopped and show the error text after it.
     */
    private void failTrack() {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, trackTitle));
        broadcast(intent);
    }

    private void pause() {
        // Pausing while preparing or stopped does nothing, and no pause is queued for later.
        if (playerState == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Stopped is broadcast even when the service was already stopped.
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        playerState = state;
        // The playlist keeps its own copy of the state, so the state must be changed here rather
        // than by writing playerState directly.
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type is read from the preferences on every change and sent as its ordinal.
        intent.putExtra(EXTRA_PLAYER_TYPE, PodcastPreferences.getPlayerType(this).ordinal());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A playlist came from a manager: play it when it is the one a PLAY is waiting for.
     */
    private void playlistArrived(Playlist newPlaylist) {
        // Any playlist other than the awaited one is ignored, and the current playlist stays in
        // place.
        if (autoStart && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            autoStart = false;
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            // For example, a PLAY with no index (-1), or with an index past the end, starts the
            // first track.
            if (!newPlaylist.isValidIndex(startIndex)) {
                startIndex = 0;
            }
            playTrack(startIndex);
        }
    }

    private static void handOver(final Playlist newPlaylist) {
        // Read once into a local, so an onDestroy clearing instance cannot make it null between
        // the check and the post.
        final AudioService service = instance;
        if (service == null || newPlaylist == null) {
            return;
        }
        // The managers call from worker threads; the player is only touched on the main thread.
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, so a service that was destroyed or replaced
                // after the post receives nothing.
                if (instance == service) {
                    service.playlistArrived(newPlaylist);
                }
            }
        });
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    /**
     * Idle: no track preparing, playing or paused.
     */
    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * A prepared track, playing or paused.
     */
    public boolean isPlayerReady() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getPosition() {
        // -1 while preparing or stopped, when the player is unprepared or absent.
        return isPlayerReady() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlayerReady() ? player.getDuration() : -1;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void seekTo(int ms) {
        if (isPlayerReady()) {
            // POSITION_CHANGED carries the requested position and is sent without waiting for the
            // seek to finish.
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
