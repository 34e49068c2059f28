/*
 * Shows one audio playlist as a scrolling track list with transport controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks which tracks are downloaded,
 * queued or playing. The playlist is either built at once from resource arrays or obtained from
 * the Audio621004_PlaylistManager service, which loads, expands and saves it and reports back
 * through local broadcasts that PlaylistManagerReceiver turns into a new list, service sync and UI
 * refresh. onStart binds both services and registers three broadcast receivers, and onStop saves,
 * cancels, unbinds and unregisters them again, so every other method must tolerate a null service
 * or view. Shuffle and repeat modes are kept in shared preferences and are pushed onto both the
 * local and the service playlist. Context-menu actions cover sharing, a track info dialog fed by
 * background lookup tasks, cache operations, and setting a track as a ringtone through a chain of
 * write-settings and storage permission requests.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for TrackListAdapter; refreshList hands this instance to the adapter three
 * times for exactly those roles, so these interfaces must stay implemented for rows to react.
 */
@SuppressWarnings("unchecked")
public class Audio621004 extends 
    AndromoActivity implements 
        View.OnClickListener,
        TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnContextMenuCreateListener 
{
    /**
     * Id of the finished track info dialog; it is created in onCreateDialog and filled in
     * onPrepareDialog only after showTrackInfoDialog has copied a lookup result into the trackInfo
     * fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog shown while a lookup runs; opening it is what starts
     * the lookup, because onPrepareDialog for this id launches the TrackTask for
     * pendingTrackInfoItem.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; the storage
     * permission requests use the tone type 1, 2 or 3 as their code instead, and those arrive in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One day in milliseconds (86,400,000), handed to the playlist manager as the maximum age of a
     * saved playlist; onCreate passes 0 instead while a track info dialog is showing or pending.
     */
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    private static boolean loggingEnabled = true;
    /**
     * Shared by all instances and consulted only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is not cleared on
     * unbind, so checks on serviceBound and null checks both guard its use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so reconciliation
     * never outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfoDialog resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the last lookup, written by fillTrackInfo, saved and
     * restored with the instance state, and read by onPrepareDialog; an empty or null value hides
     * that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is requested or running; it is saved as a parcelable, and a restored
     * non-null value makes onCreate treat track info as active and skip the one-day playlist cache
     * age.
     */
    AudioItem pendingTrackInfoItem;
    TrackTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned no info; it is written from the lookup
     * listener, hence volatile, and a matching uri makes onPrepareDialog show an empty result
     * instead of querying again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a list the playlist manager must expand; it decides
     * whether onStop saves the list, whether onRestart rereads the manager status, and it survives
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both a playlist and the service exist;
     * onServiceConnected and refreshList each consume it, and onCreate always resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Set when the activity is being recreated for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it; it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists
     * and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until OK or cancel; it gates onPrepareDialog's
     * filling of the dialog and the saving of its scroll position.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the default name used in share messages; -1 means it has not been looked up
     * yet, which onCreate does once.
     */
    int fallbackNameId = -1;
    /**
     * Tone type 1, 2 or 3 awaiting permission, carried across the settings screen and permission
     * dialogs; -1 means none.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    // Placeholder colors until the theme colors are known
    private int accentColor = 0xdfffffff;
    private int dimmedColor = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so its runnables run on the UI thread; lookup results and dialog
     * changes are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected or refreshList finds both playlist and service first plays it and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart and in playTrackAt; on connection it takes over or adopts the service's
     * playlist and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service, so the result may be null, which
            // is why the following steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A track paused on this playlist resumes the blinking time display, matching what the
            // Paused broadcast would have done while unbound.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this activity's list with autostart off, so binding alone
                // never starts playback.
                if (serviceList == null || serviceList.size() == 0) {
                    // Put the current playlist onto the audio service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Use the audio service's copy of the playlist
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit auto-play track takes precedence over a generic pending start; both
                // flags are cleared so the request cannot fire again from refreshList.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // Run even when the service is null so the shuffle and repeat icons match the saved
            // preferences.
            refreshModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStart then sees serviceBound false but still needs
            // bindRequested reset before it binds again.
            serviceBound = false;
        }

    };

    /**
     * The cache connection configures the cache files and then starts a CacheSyncTask to reconcile
     * cache records with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The current cache file must be set before merging, so the entries read from the
            // activity-specific file land in it.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio621004_cache.dat");
            // Reconcile the cache entries with the playlist now that the cache service is known
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio621004.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only cacheInfo is cleared; audioCacheService keeps its last reference, so
            // isCachedFilePresent can still call it.
            cacheInfo = null;
        }

    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the view if it was hidden and hides it if it was shown, giving a
                // blink at the timer's rate.
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Keeps seek bar and current time in step with playback by rescheduling itself on the seek bar
     * every 1000 ms while the service reports playing; it stops by itself when the service or seek
     * bar is null, which onStop causes by nulling seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPos = audioService.getPosition();
            // A position of -1 means the player has none; the label then reads 0:00.
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));
            } else {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Queue to run again in 1 sec
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * True for any non-null uri except the remembered failing one; for example with lastBadHtml
     * null and uri "a.mp3" the result is true, and with both "a.mp3" it is false.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Builds the controls and list, restores saved dialog and playlist flags, then either builds
     * the playlist directly or asks the manager to load it; the services are bound later in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621004_activity_title);

        boolean restoring = false;
        if (savedInstanceState != null) {
            restoring = true;
        }

        // Set up UI components
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubInflated = viewStub.inflate();
            if (stubInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are also looked up lazily in updatePlayPauseButtons, so the
        // null checks here only avoid a second lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find default name
        if (fallbackNameId == -1) {
            fallbackNameId = NameHelper.getDefaultNameId(this);
        }

        // trackInfoActive becomes true when a dialog was showing or a lookup was pending; either
        // makes the playlist load use a max age of 0 below.
        boolean trackInfoActive = false;
        if (restoring) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState exactly, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text through setTrackTitle puts it back in the title view and
            // keeps statusText for the next save.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
 
        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves -1, meaning no track should start on its own.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // Fill the list: either load a saved playlist or create a new one
        if (!Audio621004_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621004_track_types, R.array.Audio621004_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A non-expandable list needs no manager; example: with no info dialog active the
                // cached file is accepted for up to one day, otherwise a max age of 0 is sent.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DEFAULT_MAX_AGE : 0L);
            } else {
                // The playlist in the resource file is ready to use
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The storage key and playlistId (the class name) must match those in
                // expandPlaylist, since isSameAs comparisons against the service's list depend on
                // how the list was built.
                expander.storageKey = "Audio621004/playlist_1068607_893159_621004";
                Playlist.PlaylistExpander withTracks = expander.withTracks(this, R.array.Audio621004_track_files,
                        R.array.Audio621004_track_titles, R.array.Audio621004_track_descriptions,
                        R.array.Audio621004_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the saved preferences when present, so the built list starts in
                // the user's last mode.
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes
            // expandability while the manager is busy.
            if (!restoring) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621004_track_types, R.array.Audio621004_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the spinner now, and PLAYLIST_EXPANDED or an
            // expansion error stops it.
            if (Audio621004_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get rotation info
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize UI with the theme colors; custom colors are applied
        // when the toolbar colors are known
        applyThemeColors(-1);
    }

    /**
     * Only the default restore runs here; all custom state is read from the bundle in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle icicle) 
    {
        super.onRestoreInstanceState(icicle);
    }

    /**
     * Writes the state onCreate reads back; the scroll offset is taken from the live dialog only
     * while it is showing, otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change recreation; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back to a stopped activity with an expandable list re-reads the manager status: an
     * expansion finished meanwhile triggers a new expansion, and a saved list is loaded with the
     * one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            // The playlist could have been expanded or saved in the meantime
            LoadStatus loadStatus = Audio621004_PlaylistManager.readStatus(this);
            if (loadStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadStatus == LoadStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_AGE);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers each time the activity becomes
     * visible; the flags and null checks keep a second onStart from binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read here, while the bind intent itself always sends
        // player type 0.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first is still connecting, since
        // serviceBound only turns true in onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.lovesongbollywoodoffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.example.lovesongbollywoodoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null, and onStop sets them back to null after
        // unregistering, which keeps registrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lovesongbollywoodoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.example.lovesongbollywoodoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.lovesongbollywoodoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.lovesongbollywoodoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.lovesongbollywoodoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lovesongbollywoodoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.lovesongbollywoodoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        // Refreshes controls from any state the service already has; with no service yet it shows
        // the stopped layout.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio621004_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving stashes the current list in the manager, so a reload on the next start sees
            // the user's changes.
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is reset together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            // Unregister broadcast listener
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            // Unregister broadcast listener
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            // Unregister broadcast listener
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With seekBar null the progress updater stops at its next run, and the title view is
        // looked up again next time.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The list position and player state are saved on every pause, and restoreListPosition reads
     * them back after each refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A running lookup is cancelled so its listener cannot show a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shows sharing as an always-visible action, keeps the refresh item only for expandable lists,
     * and starts the spinner if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The stored item is what start and stop of the refresh spinner change; null means no
            // refresh action exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else { // Not expandable, remove item from menu
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super call receives the inflater; its false argument is passed
        // through unchanged.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current mode each time the menu opens, so it tracks
     * changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOption = submenu.findItem(shuffleId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int repeatId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:  repeatId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatId = R.id.repeat_mode_all;    break;
                    case OFF:
                    default:         repeatId = R.id.repeat_mode_off;    break;
                }
                MenuItem repeatOption = submenu.findItem(repeatId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu commands; when isHandled stays false the superclass also gets the item and
     * its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // Shuffle changes leave isHandled false, so the item is still passed on to the
            // superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            // Refresh saves the scroll position first, then asks the manager to rebuild the list
            // from the resource arrays and starts the spinner.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            // Stop is sent as a service intent with the service's stop action rather than a direct
            // call, so the service handles it like any other command.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.isPlayerReady()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    } 
                    // Include the URL of a remote track
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.isShareable()) {
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += curItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem curItem = playlist.getCurrentItem();
                    shareMessage = describeTrack(curItem);
                }
                // An empty message falls back to the listening_to text with the app's default
                // name.
                if (shareMessage.length() == 0) {
                    // Use default message
                    shareMessage = getString(R.string.listening_to, 
                            NameHelper.getDefaultName(this, fallbackNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                isHandled = true;
                break;

            default:
                break;
        }
        return isHandled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; prev and next go to the service only when it
     * plays this playlist, and otherwise just move the local current index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the service this playlist and the current index (0 when there is no
            // list), so play always restarts from what the list shows.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.example.lovesongbollywoodoffline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.lovesongbollywoodoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                // Moving locally changes only the highlighted row; the adapter redraws the whole
                // list to show it.
                playlist.previousTrack();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.nextTrack(Playlist.AdvanceSource.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles: sequential goes to shuffle, anything else back to sequential,
            // each with a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; a valid tap plays that row at once.
     */
    @Override
    public void onItemClick(int position) 
    {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row; each entry's item id is the row position and its
     * group id names the action, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the other options show even
                // if the item is null.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasPhoneService, which is true on devices with a
            // telephony radio or no telephony manager.
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice on its group id with the item id as row index, and returns
     * true for every group it handles, even when the action's own checks do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        Intent intent;

        // An item id of -1 carries no row, so the menu is left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group ids select the action. 1–3 must match setType in requestStoragePermissionAndSet
        // and the request codes in onRequestPermissionsResult; 4 is share and 6 is track info, as
        // added in onCreateContextMenu; 11–19 are handled below as well.
        switch (groupId) {
            case 1:
                if (!showRingtoneOption) {
                    break;
                }
                // On devices that need it, write-settings access must be granted before the
                // storage check; both paths end in setAsRingtone through pendingPermissionRequest
                // and pendingTrackIndex.
                if (canWriteSettings()) {
                    // Set the ringtone now if storage permission is granted, otherwise request it
                    requestStoragePermissionAndSet(1, index);
                } else {
                    // We must request WRITE_SETTINGS permission first
                    requestWriteSettingsAndSet(1, index);
                }
                break;

            case 2:
                if (!showNotificationOption) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, index);
                } else {
                    // We must request WRITE_SETTINGS permission first
                    requestWriteSettingsAndSet(2, index);
                }
                break;

            case 3:
                if (!showAlarmOption) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, index);
                } else {
                    // We must request WRITE_SETTINGS permission first
                    requestWriteSettingsAndSet(3, index);
                }
                break;

            case 4: // Share
                if (!showShareOption) {
                    break;
                }
                // Share builds the message for the chosen row rather than the playing track, and
                // shows a toast instead when the row or playlist is missing.
                AudioItem itemToShare = null;
                intent = null;
                if (playlist != null) {
                    itemToShare = playlist.getItem(index);
                    if (itemToShare != null) {
                        String msg = describeTrack(itemToShare);
                        if (msg.length() == 0) {
                            // Use default message
                            msg = getString(R.string.listening_to, 
                                NameHelper.getDefaultName(this, fallbackNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem itemToShow = playlist.getItem(index);
                    if (itemToShow != null) {
                        // Storing the item before showDialog is required, since onPrepareDialog
                        // reads it to start the lookup.
                        pendingTrackInfoItem = itemToShow;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 11: // Download and play
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(index);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.source.isLive()) {
                        // The pending intent lets the cache service start playback of this exact
                        // index when the download ends; a null result means the play intent could
                        // not be built.
                        PendingIntent pendingIntent = getPlayPendingIntent(itemToDownload, index);
                        if (pendingIntent == null) {
                            Toast.makeText(this, 
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // With the service bound the call is direct; otherwise an explicit
                            // DOWNLOAD intent with autoplay and the pending intent starts the
                            // service.
                            if (audioCacheService != null) {
                                // Queue this track for play when downloaded
                                audioCacheService.download(itemToDownload.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.example.lovesongbollywoodoffline.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY_INTENT", 
                                                 pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case 12: // Cache
            {
                if (playlist != null) {
                    final AudioItem itemToCache = playlist.getItem(index);
                    // Caching uses the same download rule but autoplay false, and downloadIfNeeded
                    // leaves an already cached item alone.
                    if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.source.isLive()) {
                        if (audioCacheService == null) {
                            // Let the service know we wish to download this item
                            intent = new Intent("com.example.lovesongbollywoodoffline.AudioCache.action.DOWNLOAD", null, 
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", itemToCache.uri);
                            intent.putExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadIfNeeded(itemToCache.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the choice is silently ignored.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(index);
                        if (itemToCancel != null) {
                            audioCacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                }
                break;

            case 14: // Start
            case 15: // Resume
                // Start and resume both restart playback at the row through playTrackAt.
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case 16: // Pause
            {
                boolean isPlaying = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isIndexAvailable(index)) {
                                isPlaying = true;
                            }
                        }
                    }
                }
                // Pause and stop only reach the service when it is playing this playlist and the
                // index is available. Auto-start is turned off first so the service won't start
                // again on load.
                if (isPlaying) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: // Stop
            {
                boolean isPlaying = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isIndexAvailable(index)) {
                                isPlaying = true;
                            }
                        }
                    }
                }
                if (isPlaying) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Reset rewinds the service to 0 when this row belongs to its playlist and clears the
            // stored cache size for the row's track id; the list redraws only when something
            // changed.
            case 18: // Reset
            {
                boolean hasChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isIndexAvailable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getTrackId(index), 0);
                        }
                        hasChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getTrackId(index), 0);
                        hasChanged = true;
                    }
                    if (hasChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete removes the cached copy, directly when the cache service is bound and through
            // a DELETE service intent otherwise.
            case 19: // Delete
            {
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(index);
                    if (itemToDelete != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.example.lovesongbollywoodoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", itemToDelete.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(itemToDelete.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps that name to.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache records with the playlist on a background thread: pinned and downloaded
     * entries are checked against their files, queued ones may start downloading, and playing
     * states are corrected to what the service reports; onPostExecute redraws the list when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask 
    {
        Audio621004 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean needsUpdate = false;
            // Make sure AudioCacheService data corresponds to local files
            // by scanning through the entire playlist
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is sampled once per run, so a change during the scan is not seen
                // until the next connection.
                boolean onWifi = NetworkUtils.isWifiConnected();
                boolean onLine = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isActiveList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used so no row matches
                    // as current.
                    AudioItem curItem = (isActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int listSize = activity.playlist.size();
                    for (int n = 0; n < listSize && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(curItem);
                            if (activity.audioCacheService.isCacheEntryPresent(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry keeps its pin only when on Wi-Fi and its file
                                // exists; example: pinned, file present but off Wi-Fi clears the
                                // flag and marks the list for redraw.
                                if (cacheItem.pinned) {
                                    // Verify that the file is still present
                                    if (!(onWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Verify that the file is still present
                                    if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.Status itemStatus = cacheItem.status;
                                // Queued entries start downloading only when a network is
                                // available and the item is a non-live downloadable.
                                if (onLine && itemStatus == CacheItem.Status.QUEUED) {
                                    // Start downloading items that are waiting
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.Status.PLAYING
                                        || itemStatus == CacheItem.Status.STREAMING)
                                        && (!isActiveList || !isCurrent)) {
                                    // No longer playing
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current row's status is rewritten from the service: streaming or
                            // playing while playing, paused while paused, unchanged when stopped.
                            if (isActiveList && isCurrent) {
                                // A track is playing or paused, so set its state now
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    int listSize = activity.playlist.size();
                    for (int n = 0; n < listSize && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCacheEntryPresent(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            return needsUpdate;
        }

        /**
         * The redraw is skipped once cancelled, and when the activity has lost its list view.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause instead of play only when the service plays this playlist; example: isPlaying
     * true but another list is active gives play visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playHidden = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playHidden = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playHidden) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playHidden) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies accent and dimmed colors to the controls; -1 means take the primary color of the
     * toolbar theme, and any other value is used as the accent directly.
     */
    private void applyThemeColors(int customColor) {
        // Use the toolbar theme color by default
        if (customColor == -1) {
            int attrRes = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (attrRes != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attrRes));
            }
        } else {
            accentColor = customColor;
        }

        // The dimmed color equals the accent unless the toolbar theme supplies a secondary color
        // derived from it.
        dimmedColor = accentColor;
        // Compute a dimmed color if needed
        int attrRes = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (attrRes != 0) {
            dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attrRes), accentColor);
        }

        // Apply colors to the UI
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat use the dimmed color here; updateShuffleIndicator and
        // updateRepeatIndicator later switch an active mode to the accent.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * A primary color of -1 leaves the control bar background unchanged; the accent passed in is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primary50Color, int accentColor) {
        if (primary50Color != -1) {
            toolbarColor = primary50Color;
            LinearLayout frame = (LinearLayout) findViewById(R.id.music_controls);
            if (frame != null) {
                frame.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is checked with the shared helper against the material parent setting.
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three types set in setAsRingtone.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and forces the time visible; without a found time view nothing is stopped.
     */
    private void resetTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when both exist and the service's list is the same list as the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null 
               && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Asks the manager to read the saved JSON file, rejecting it when older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.action.LOAD", null,
                this, Audio621004_PlaylistManager.class);
        intent.putExtra("com.example.lovesongbollywoodoffline.PlaylistManager.extra.FILENAME", 
                "Audio621004_playlist.json");
        intent.putExtra("com.example.lovesongbollywoodoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list is stashed in the manager before the intent starts, since the manager takes the
     * list to write from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.action.SAVE", null,
                this, Audio621004_PlaylistManager.class);
        intent.putExtra("com.example.lovesongbollywoodoffline.PlaylistManager.extra.FILENAME", 
                "Audio621004_playlist.json");
        Audio621004_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, then appends a shareable
     * uri; example: title "Song", album "B" and nothing else gives "Song (B)". Without a title the
     * uri alone is used, and the result is always formatted through the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";
        if (item != null) {
            boolean hasTitle = (item.title != null && item.title.length() > 0);
            if (hasTitle) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String attrStr = title + " (";
                    if (hasArtist) {
                        attrStr += artist;
                        if (hasAlbum) {
                            attrStr += ", " + album;
                        }
                        if (hasYear) {
                            attrStr += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            attrStr += album;
                            if (hasYear) {
                                attrStr += ", " + year;
                            }
                        } else if (hasYear) {
                            attrStr += year;
                        }
                    }
                    title = attrStr + ")";
                }
                if (item.isShareable()) {
                    msg = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    msg = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                msg = item.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * The time and title views are found lazily and cached; onStop nulls the title view so it is
     * found again after a restart.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is set even when no view exists, so the saved instance state still carries
        // the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Empty text is ignored; one Toast is reused so fast taps replace the message instead of
     * queueing several.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Both buttons share actionListener, which tells them apart by the which argument; back or
     * outside-touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener actionListener, 
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, actionListener)
            .setNegativeButton(android.R.string.cancel, actionListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Sends the manager an EXPAND request with the track resource ids and asks it to save the
     * result, then shows the refresh spinner until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Audio621004_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio621004/playlist_1068607_893159_621004";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // Only an empty playlist built with the key and modes is stashed. The manager receives the
        // track arrays as resource ids, and the filled list comes back through getCurrentPlaylist on
        // PLAYLIST_EXPANDED.
        Audio621004_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.lovesongbollywoodoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621004_track_files);
        intent.putExtra("com.example.lovesongbollywoodoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621004_track_titles);
        intent.putExtra("com.example.lovesongbollywoodoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621004_track_descriptions);
        intent.putExtra("com.example.lovesongbollywoodoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621004_track_types);
        intent.putExtra("com.example.lovesongbollywoodoffline.PlaylistManager.extra.FILENAME",
                "Audio621004_playlist.json");
        intent.putExtra("com.example.lovesongbollywoodoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Attaches or updates the adapter with the current list, restores the scroll position, then
     * consumes any pending auto-play or start request once a service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Refresh the UI
        if (recyclerView.getAdapter() == null) {
            // The adapter takes this activity as context, row listener and context-menu listener,
            // and uses the activity-specific row layout.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, 
                    playlist, R.layout.audio_list_row_audio621004));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore list position
        restoreListPosition();

        // Start a pending auto-play track if the player is free for it
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // An auto-play request only starts when the service is stopped, or paused on a
                // different playlist. Either way it is consumed once, so a later refresh won't
                // replay it.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start the method ends here and the pending flag is left
                // untouched.
                if (!startPlaybackPending) {
                    return;
                }
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrackAt(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean hasAccess = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasAccess = Settings.System.canWrite(this);
        } else {
            hasAccess = true;
        }
        return hasAccess;
    }

    private void requestWriteSettingsAndSet(int setType, int index) {
        pendingPermissionRequest = setType;
        // pendingTrackIndex holds the playlist index of the chosen track. The tone type is carried
        // by pendingPermissionRequest as 1, 2 or 3. Both fields use -1 for "nothing pending".
        pendingTrackIndex = index;

        // Ask the user to grant the permission in the Settings screen
        String rationale = getString(R.string.write_settings_permission_request);
        // Positive opens the system screen for this package; the result returns through
        // onActivityResult with REQUEST_WRITE_SETTINGS. Negative or cancel drops the pending
        // request.
        showConfirmDialog(rationale, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: // Cancel
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Checks for the storage permission before invoking setAsRingtone(). If
    // permission is granted, the tone is set immediately; otherwise, permission 
    // is requested and the tone will be set when the grant result arrives
    private void requestStoragePermissionAndSet(int setType, int index) {
        pendingPermissionRequest = setType;
        pendingTrackIndex = index;
        // The storage permission gates the actual set; when granted the set runs immediately and
        // the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user and then request the permission again
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending tone type, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio621004.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: // Cancel
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setType);
            }
        } else {
            // Permission has already been granted, set the ringtone now
            switch (setType) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear pending request data
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the tone types from requestStoragePermissionAndSet; a grant sets
     * the remembered row, and an empty result array from a cancelled request sets nothing. The
     * pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the settings screen, a granted write access continues into the storage check with the
     * remembered type and row; a refusal discards them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Sets an item in the playlist as the ringtone of a given type
    private void setAsRingtone(int index, int ringtoneType) {
        // Mounted external storage is checked first; without it the toast names the tone type
        // through getRingtoneTypeLabel.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) { 
                    // Live streams cannot become tones; a ringtone on a device without phone
                    // service is refused as well, while notification and alarm sounds still
                    // proceed.
                    if (item.source.isLive()) {
                        Toast.makeText(this, 
                                this.getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Launch the set ringtone service to copy the file and set it
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist's folder and the tone type,
                        // and reports back through the RINGTONE_SET or ERROR broadcast.
                        intent.putExtra("com.example.lovesongbollywoodoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.lovesongbollywoodoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.lovesongbollywoodoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, 
                    this.getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Syncs seek bar, times, title and buttons with the service when it plays this playlist;
     * otherwise shows the stopped state and redraws the list.
     */
    private void updatePlaybackUi() {
        // Update current position, seekbar position, label text
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPlayerReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only when no title is shown yet or it
                    // reads no_track, so broadcast text is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int playPos = audioService.getPosition();
                    if (playPos != -1) {
                        seekBar.setProgress(playPos);
                        setCurrentTimeText(TimeFormatter.format(playPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set up total duration
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The progress updater is scheduled only while playing; it then keeps itself
                    // going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else { // Audio service is not running or is playing another playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Scroll to the previously saved list position
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // A missing entry scrolls to the first row.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Remember the list position, player state and current track
    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, when no row is fully visible, is
            // saved as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the row current, hands the service this playlist with autostart off, and sends a play
     * intent for the row; nothing is sent when the adapter has no item there or no service exists.
     */
    private void playTrackAt(int position) 
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null ? null : adapter.getItem(position));
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.example.lovesongbollywoodoffline.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view makes the next title update look it up again.
            trackTitleView = null;

            // When not bound yet, the play intent also serves as the bind intent and the UI update
            // waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Makes the audio service use the given playlist, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list differs from this one but is the same list, the index of the
        // service's current item is carried into newPlaylist; example: service playing item at 4,
        // which sits at 2 in newPlaylist, sets index 2. A list that is not the same list leaves
        // the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // An index that no longer points at the playing item is searched by item first
                    // and by uri second; -1 remains when neither matches, and an invalid index is
                    // not applied.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the adapter shows play or pause for the right row.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The saved preference wins; playlist, service and OFF are consulted in that order only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Find and return the most current mode
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF; // Default
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL; // Default
            }
        }
        return mode;
    }

    /**
     * Sets shuffle on the local list and the service's list, shuffling each when switched on; the
     * service's list is shuffled only when it does not already match the local one. The choice is
     * saved as PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.matchesPlaylist(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the icon, and saves it as
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * A missing preference yields SEQUENTIAL, and a stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences settings = getPrefs();
        mode = (settings == null ? null : 
            Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", 
            Playlist.ShuffleMode.SEQUENTIAL.name())));
        return mode;
    }

    /**
     * Active shuffle only changes the tint; the sequential branch also resets the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else {
                imageView.setImageDrawable(getResources().getDrawable(
                              R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Defaults to OFF, and like the shuffle reader throws on a stored name that is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences settings = getPrefs();
        mode = (settings == null ? null : 
            Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", 
            Playlist.RepeatMode.OFF.name())));
        return mode;
    }

    /**
     * Mode preferences live in a shared file, not in getPreferences, so they are read the same way
     * by getShuffleMode and getRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.lovesongbollywoodoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * All tracks and one track use the accent color and different drawables; off uses the plain
     * repeat drawable with the dimmed color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                               R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK: // Repeat current track
                    imageView.setImageDrawable(getResources().getDrawable(
                               R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                             R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * The spinner replaces the refresh item's view; without a menu item yet it is only requested,
     * and onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else { // Options menu is not ready yet
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Translates service broadcasts into UI updates; broadcasts arriving while the service plays
     * another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Filter out irrelevant intents
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.lovesongbollywoodoffline.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.STATE");
                intent.getIntExtra("com.example.lovesongbollywoodoffline.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the coming title and the pause button at once, with the time
                    // reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;

                    // Stopped resets position and time and empties the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row play indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.example.lovesongbollywoodoffline.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Update position and seekbar
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.example.lovesongbollywoodoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.example.lovesongbollywoodoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Empty text becomes no_track; while stopped, real text is replaced by an empty
                // title unless the title already reads no_track.
                String text = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Keep the title empty while stopped
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.example.lovesongbollywoodoffline.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to update
            } else if ("com.example.lovesongbollywoodoffline.broadcast.ERROR".equals(intentAction)) {
                // Error text from the service replaces the track title; a missing message leaves
                // it.
                String message = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private static String getEventName() {
        // Lowercases "Audio" and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621004_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Receives the manager's results: a loaded or expanded list is taken from the manager's stash,
     * given the saved modes, synced to the service and shown; a list that did not load is expanded
     * instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            boolean playPending = false;
            String action = intent.getAction();
            if ("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list.
                playPending = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                // Apply the local repeat / shuffle preferences to the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist may return null. In that case the current list and service are
                // left as they are.
                Playlist stashPlaylist = Audio621004_PlaylistManager.getCurrentPlaylist();
                if (stashPlaylist != null) {
                    playlist = stashPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    refreshModeIndicators();
                    // Saving right after a load restamps the file, so the next load within one day
                    // accepts it.
                    savePlaylist();
                    if (playPending) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; expand one from the original definition instead
                expandPlaylist();
            } else if ("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded case repeats the load handling but does not save, since the expand
                // request already asked the manager to save.
                playPending = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist stashPlaylist = Audio621004_PlaylistManager.getCurrentPlaylist();
                if (stashPlaylist != null) {
                    playlist = stashPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    refreshModeIndicators();
                    if (playPending) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the stash is empty.
                stopRefreshSpinner();

            } else if ("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a LoadStatus constant; only an expansion error has an effect,
                // stopping the spinner.
                String error = intent.getStringExtra("com.example.lovesongbollywoodoffline.PlaylistManager.extra.STATUS");
                if (error != null) {
                    LoadStatus status = LoadStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING: // Expansion failed
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PendingIntent getPlayPendingIntent(AudioItem item, int trackIndex) {
        // Every PendingIntent gets a fresh request code from RequestCodes. With flags 0, a
        // PendingIntent whose request code and intent match an existing one reuses it and ignores
        // the new extras, so a fixed code would replay an older track index.
        int requestCode = RequestCodes.next();
        String trackTitle = item.title;
        Intent playIntent = new Intent("com.example.lovesongbollywoodoffline.audio.action.PLAY", null, 
                this, AudioService.class);
        playIntent.putExtra("com.example.lovesongbollywoodoffline.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.example.lovesongbollywoodoffline.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            playIntent.putExtra("com.example.lovesongbollywoodoffline.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.example.lovesongbollywoodoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio621004_PlaylistManager.getPrefsPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.example.lovesongbollywoodoffline.extra.TITLE", trackTitle);
        }
        // The play intent also carries a pending load intent, with its own fresh request code, so
        // the service can load the saved list when it starts for this intent.
        Intent loadIntent = Audio621004_PlaylistManager.buildLoadIntent(this, "Audio621004_playlist.json");
        playIntent.putExtra("com.example.lovesongbollywoodoffline.extra.PLAYLIST_LOAD_INTENT", 
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(this, requestCode, playIntent, 0);
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both are received
     * without further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.lovesongbollywoodoffline.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // No action needed
            } else if ("com.example.lovesongbollywoodoffline.SetRingtoneService.ERROR".equals(intentAction)) {
                // No action needed
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A device with no telephony manager is treated as having phone service; otherwise any phone
     * type but none counts.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded into the same content layout as in onCreate.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Fills the track info fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, TrackResult trackResult) {
        String shoutcastInfo;
        // TrackResult.none() is compared by identity, so only that shared instance or null counts
        // as no result.
        if (trackResult != null && trackResult != TrackResult.none()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty looked-up title follows the item's title after a blank line; otherwise
            // the item's title stands alone.
            trackInfoTitle = trackResult.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackResult.getTitle() : item.title;
            shoutcastInfo = getString(trackResult.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            trackResult.currentListeners, trackResult.totalListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, trackResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared, which hides those sections of the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then on the UI thread swaps the progress dialog for the
     * info dialog with a fresh scroll offset of 0.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackResult trackResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View scrollview;
        switch (id) {
            // Opening the progress dialog starts a lookup: live streams use StreamInfoTask unless
            // the uri last failed, assets use AssetInfoTask, and other items use UrlInfoTask.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem curItem = pendingTrackInfoItem;
                if (curItem != null) {
                    if (curItem.source.isLive()) {
                        if (!differsFromLastBadHtml(curItem.uri)) {
                            showTrackInfoDialog(curItem, TrackResult.none());
                        } else {
                            pendingTrackInfoItem = curItem;
                            TrackTask.Listener cb = new TrackTask.Listener() {
                                @Override
                                public final void onTrackInfo(TrackResult trackResult) {
                                    // Remember a stream without info so it isn't queried again
                                    if (trackResult == null || trackResult == TrackResult.none()) {
                                        lastBadHtml = curItem.uri;
                                    }
                                    showTrackInfoDialog(curItem, trackResult);
                                }
                            };
                            trackInfoTask = new StreamInfoTask(cb);
                            trackInfoTask.execute(new String[]{ curItem.uri });
                        }
                    } else {
                        pendingTrackInfoItem = curItem;
                        TrackTask.Listener cb = new TrackTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackResult trackResult) {
                                showTrackInfoDialog(curItem, trackResult);
                            }
                        };
                        // The asset path gains the playlist folder as prefix; example: folder
                        // "songs" and uri "a.mp3" open "songs/a.mp3".
                        if (curItem.isLocalAsset()) { // Asset
                            trackInfoTask = new AssetInfoTask(cb);
                            try {
                                String assetPath = curItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(curItem, 
                                                    TrackResult.none());
                                        }
                                    });
                                }
                            }
                        } else { // Web stream
                            trackInfoTask = new UrlInfoTask(cb);
                            trackInfoTask.execute(new String[]{ curItem.uri });
                        }
                    }
                } else {
                    // The requested item is gone; close the progress dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
                }

            // Fills the dialog from the trackInfo fields; every empty section has its heading,
            // line and text hidden, and a non-empty section is shown again.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        titleTextView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0
                                ? getString(R.string.track_has_no_title) : trackInfoTitle));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            scrollview = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                final ScrollView scrollView = (ScrollView) scrollview;
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; only a non-empty description triggers it.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Dialogs are created once per id and reused; onPrepareDialog fills them on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field because onPrepareDialog and onSaveInstanceState read the
                // dialog's views through it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel mark the dialog closed, so onSaveInstanceState
                            // stops restoring it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup task and removes the dialog so
                // the next request creates it again; with no running task nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

}
