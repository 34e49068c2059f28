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
 * The adapter built in refreshList receives this activity as both its item click listener and its
 * context menu listener. View.OnClickListener serves the control-bar buttons that onCreate wires
 * up.
 */
public class Audio621043
extends AndromoActivity
implements
        View.OnClickListener,
    TrackListAdapter.OnItemClickListener,
    TrackListAdapter.OnContextMenuCreateListener
{
    /**
     * This is the list the screen shows. It is replaced whenever the playlist manager broadcasts a
     * loaded or expanded list. It may also become the very instance the service holds, when
     * onServiceConnected finds that the two describe the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean retainInstanceDefault = true;

    private static final String CLASSNAME = "Audio";

    /**
     * Shared by every instance of the screen. isParentReachable uses it to ask whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621043_activity_title);
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It keeps its value after
     * onStop unbinds and after an unexpected disconnect, so callers test it for null rather than
     * relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Assigned when the cache service connects. Several context actions fall back to sending
     * intents to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * A new task is started each time the cache service connects. onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi.CacheStatusListener cacheStateListener;

    private boolean retainedInstance;
    /**
     * onCreate resets this to false. When it is true and both the playlist and the service exist,
     * the first track (index 0) is played once and the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Row taken from the launching intent's AutoPlayTrack extra, or -1 when there is none.
     * Whichever of onServiceConnected and refreshList first finds both playlist and service plays
     * it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * chooses the load, save and expand paths in onCreate, onRestart and onStop, and it survives
     * recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null. It
     * is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * LISTPOSITION_SAVED, PLAYERSTATE_SAVED and PLAYING_TRACK are keys in the activity's own
     * preferences file, written by saveListPosition. REPEAT_MODE and SHUFFLE_MODE are keys in the
     * named player preferences file.
     */
    private static final String LISTPOSITION_SAVED = "listIndex";
    private static final String PLAYERSTATE_SAVED = "playerState";
    private static final String PLAYING_TRACK = "currentTrack";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * The stored key string differs from the constant's name. Changing the string would make
     * previously saved shuffle modes unreadable, so getShuffleMode would fall back to SEQUENTIAL.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";

    // To receive track info
    boolean showingTrackInfo;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Track whose info is being fetched while the progress dialog shows. It is saved in the
     * bundle, so a recreated activity knows a lookup was in progress. It is cleared when
     * showTrackInfo runs or when the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The info lookup that is running. It is cancelled in onDestroy or when the user cancels the
     * progress dialog.
     */
    TrackTask currentTask;
    /**
     * Uri of the last live stream whose lookup returned no data. isNewTrackInfo compares against
     * it so that stream is not queried again. The value is also saved in and restored from the
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * Bundle keys for the track info dialogs, the refresh spinner flags and the status text. They
     * are written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String REFRESH_ACTIVE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String TRACK_TITLE = "TrackInfoTitle";
    private static final String TRACK_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_ARTIST = "TrackInfoArtist";
    private static final String TRACK_YEAR = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids passed to showDialog. onCreateDialog builds the matching dialog and onPrepareDialog
     * fills it each time it is shown.
     */
    static final int SHOW_TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending ringtone operation.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * The pending ringtone operation as a type code (1 ringtone, 2 notification, 3 alarm) and a
     * playlist row, both -1 when nothing is pending. These values carry the user's choice across
     * permission dialogs and the round trip to the settings screen, whose callbacks receive
     * neither value.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtonePosition = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use and then reused by showToast, so a quick series of toggles updates a
     * single toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Tints for the control-bar icons and texts. applyToolbarColors recomputes both colors from a
     * swatch or from the theme, and the shuffle and repeat indicators use inactiveColor to show
     * that a mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * -1 means unset; onCreate fills in the string id of the app's default name.
     */
    int fallbackNameId = -1;

    /**
     * serviceBindRequested stops onStart and playTrack from binding again while a bind is still in
     * flight. serviceBound becomes true only in the connection callback, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    // Show the refresh progress once the menu item is available
    private boolean startProgressWhenReady;

    /**
     * Feature switches for the context menu entries and the share action. Each switch is checked
     * when the menu is built and again when an entry is chosen.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility that the next blink tick applies to the current-time text. Each tick flips
     * it.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread.
     */
    final private Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * These view references are looked up lazily by the setters below. onStop nulls trackTitleView
     * and seekBar, so the next update looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. Code compares it with the no_track string to decide
     * whether the title may be overwritten, and it is saved in the bundle.
     */
    private String statusText;

    /**
     * Text shown in the track info dialog. showTrackInfo fills these fields, and they are saved
     * across recreation so onPrepareDialog can draw them again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState captures it, and
     * updateTrackInfoText restores it through a post.
     */
    int trackInfoScrollY;

    /**
     * On each successful bind this callback syncs the controls, restarts the pause blink, and then
     * reconciles playlists. A service with no playlist receives ours. A service holding an
     * equivalent playlist lends its instance to this screen and the adapter. Any other service
     * playlist is left untouched. Pending auto-play is handled last so that it uses the reconciled
     * list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bind succeeded. Get a reference to the service.
            // audioService can still be null after get(), so the blocks below check it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // The Paused broadcast can be missed while receivers are unregistered between onStop
            // and onStart. The blink is therefore restarted from the service's current state.
            if (
                    audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused
                            ) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Playlist management
            if (
                    playlist != null
                            && audioService != null
                    ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist yet, give it ours
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and setAutoStart(false) hand the list over without starting
                    // playback.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A row named by the intent takes precedence over the generic play-first request.
                // Both flags are cleared so that refreshList does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Unexpectedly lost service connection.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    /**
     * On connect it selects audio_cache.dat as the current cache and merges this screen's own
     * cache file into it. It then starts a CacheSyncTask that reconciles the cache entries with
     * the playlist rows.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bind succeeded. Get a reference to the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The current cache is set before the merge, so the merged entries go into
            // audio_cache.dat.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache(
                    "Audio621043_cache.dat"
            );
            // Reconcile the cache entries with the playlist now that the cache service is known
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621043.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Unexpectedly lost service connection.
            cacheServiceBound = false;
            cacheStateListener = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick that runs before the time view has been looked up does nothing and leaves
            // blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once, then reschedules itself one second later only
     * while the service reports that it is playing. A pause or stop ends the loop until
     * updateSeekBar posts it again. A position of -1 means the service has no position and is
     * shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            String positionText;

            if (
                    audioService != null
                    ) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text for a share message inside the listening_to format string. With a title, any
     * details follow in parentheses in the order artist, album, year, joined by ", ". A shareable
     * item's uri is then appended after a space. Example: title "Song", no artist, album "Best",
     * year "Y" gives "Song (Best, Y)". Without a title, only the uri, or an empty string, goes
     * into the format.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String text;
        String title = "";
        if (
                audioItem != null
                        && audioItem.title != null
                        && audioItem.title.length() > 0
                ) {
            title = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                // There are some details that will go in parentheses
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            text = title;
            if (audioItem.isShareable()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            }
        } else {
            text = "";
            if (
                    audioItem != null
                            && audioItem.uri != null
                            && audioItem.uri.length() > 0
                    ) {
                text = audioItem.uri;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Check if previous write settings permissions have been granted.
     * If so, retry the ringtone operation with the original information.
     * Called from onActivityResult().
     */
    private void checkWritePermissions() {
        // Only a granted write-settings permission leads on, and the storage permission is then
        // checked inside requestRingtonePermission. If write settings is still denied, the pending
        // operation is dropped without a message.
        if (canWriteSettings()) {
            if (permissionRequestCode != -1 && pendingRingtonePosition != -1) {
                requestRingtonePermission(permissionRequestCode , pendingRingtonePosition);
            }
        } else {
            permissionRequestCode = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Makes sure external storage may be written before setting a ringtone,
     * asking the user for the permission if needed.
     * @param ringtoneType      Context menu group of the ringtone operation.
     * @param position          Playlist index of the selected track.
     */
    private void requestRingtonePermission(final int ringtoneType, final int position) {
        // ringtoneType (1 ringtone, 2 notification, 3 alarm) doubles as the permission request
        // code, so onRequestPermissionsResult can tell which operation to retry. The row is kept
        // in pendingRingtonePosition because the callback receives no position. Both return
        // to -1 once the operation runs or is declined.
        permissionRequestCode = ringtoneType;
        pendingRingtonePosition = position;

        // Storage permission is checked after write settings, so setting a ringtone can take two
        // separate grants before SetRingtoneService runs.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
                ) {
            // Permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )) {
                // Explain to the user first, then request the permission again.
                DialogInterface.OnClickListener choiceClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtonePosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio621043.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode
                                );
                                // Callback checks results and either retries the operation or fails.
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingRingtonePosition = -1;
                    }
                };
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        choiceClickListener,
                        cancelListener
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType
                );
                // The callback checks the result and either retries or fails.
            }
        } else {
            // Permission has already been granted.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * The intent carries only the file name, so the list itself goes through the manager's static
     * slot. That slot must be set before startService so the SAVE action finds this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.action.SAVE",
                null,
                this,
                Audio621043_PlaylistManager.class
        );
        intent.putExtra(
                "com.example.lovesongbollywoodoffline.PlaylistManager.extra.FILENAME",
                "Audio621043_playlist.json"
        );
        // Set the playlist statically, the service will get it
        Audio621043_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager service to load the saved JSON file, passing maxAge in milliseconds. The
     * outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     * onCreate passes 0 when track info state was restored and one day otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.action.LOAD",
                null,
                this,
                Audio621043_PlaylistManager.class
        );
        intent.putExtra(
                "com.example.lovesongbollywoodoffline.PlaylistManager.extra.FILENAME",
                "Audio621043_playlist.json"
        );
        intent.putExtra(
                "com.example.lovesongbollywoodoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(intent);
    }

    /**
     * Registered between onStart and onStop for SetRingtoneService's success and error actions.
     * Neither branch acts on the broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.lovesongbollywoodoffline.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.example.lovesongbollywoodoffline.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both replace the playlist with
     * the manager's static copy and keep the shuffle and repeat modes in effect. LOADED also saves
     * the list again and restarts the pause blink, while EXPANDED hides the refresh spinner.
     * NOT_LOADED starts an expansion from the resources. ERROR hides the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                // Decided before the playlist field changes, because isSameAs must compare the
                // service's list with the old one. A bound service that has no playlist counts as
                // playing this one.
                boolean playingThisPlaylist = true;
                if (
                        audioService == null
                            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                        ) {
                    playingThisPlaylist = false;
                }
                // Modes are read before the replacement so the new list takes on the modes in
                // effect rather than whatever the file holds.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // Get the new playlist
                Playlist newPlaylist = Audio621043_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // playingThisPlaylist can only be true if audioService was non-null above,
                    // which is why no null check appears here.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (
                            audioService != null
                                    && isPlayingThisPlaylist()
                                    && audioService.getPlayerState() == AudioService.PlayerState.Paused
                            ) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // The playlist hasn't been saved, read it from the app's resources
                expandPlaylist();

            } else if ("com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean playingThisPlaylist = true;
                if (
                        audioService == null
                            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                        ) {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // Get the new playlist
                Playlist newPlaylist = Audio621043_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // This runs whether or not the manager produced a list, so the spinner is cleared
                // after any expansion broadcast.
                hideRefreshAction();

            } else if ("com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.example.lovesongbollywoodoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that LoadStatus does
                    // not contain.
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, carrying over the
     * current track of the playlist the service is using.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // If the service's list isEqualTo the current one, no index is carried over.
                // Otherwise the service's list must be the same playlist as the new one, or the
                // method returns without handing anything to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if it still points at the item the
                    // service plays. If not, that item is looked up in the new list, first as an
                    // item and then by uri. An index of -1 or any other invalid index leaves the
                    // new list's own index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, so the new list
                // shows playing or paused correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no playlist, in which case the new list is handed
            // over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Called when the permission request dialog completes.
     * If successful, the pending ringtone operation is retried.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Cases 1 to 3 mirror the ringtone type codes. The row comes from
        // pendingRingtonePosition, which was set when the request was made. A denied or
        // cancelled request drops the operation without a message.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (
                        grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        ) {
                    setRingtoneFromItem(
                            pendingRingtonePosition,
                            RingtoneManager.TYPE_RINGTONE
                    );
                }
                break;
            }
            case 2: {
                if (
                        grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        ) {
                    setRingtoneFromItem(
                            pendingRingtonePosition,
                            RingtoneManager.TYPE_NOTIFICATION
                    );
                }
                break;
            }
            case 3: {
                if (
                        grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        ) {
                    setRingtoneFromItem(
                            pendingRingtonePosition,
                            RingtoneManager.TYPE_ALARM
                    );
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared for every request code, including codes passed on to super.
        permissionRequestCode = -1;
        pendingRingtonePosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is intercepted here; super still receives every
        // result.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            checkWritePermissions();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Group ids are the action codes that onContextItemSelected reads: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The item id carries the row, so no separate state records
     * which row was pressed. An invalid row produces an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemRow) {
        if (
                playlist != null
                        && playlist.isValidIndex(itemRow)
                ) {
            AudioItem audioItem = playlist.getItem(itemRow);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        6,
                        itemRow,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isPhoneTypeGsm to be true. The notification and alarm
            // entries depend only on their switches.
            if (
                    contextRingtoneEnabled
                            && isPhoneTypeGsm()
                    ) {
                menu.add(
                        1,
                        itemRow,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (
                    contextNotificationEnabled
                    ) {
                menu.add(
                        2,
                        itemRow,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (
                    contextAlarmEnabled
                    ) {
                menu.add(
                        3,
                        itemRow,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (
                    contextShareEnabled
                    ) {
                menu.add(
                        4,
                        itemRow,
                        Menu.NONE,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Removing the action view brings back the plain refresh icon. The flag is cleared as well, so
     * a menu rebuilt later does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, row valid, item not live,
     * and for ringtones isPhoneTypeGsm. The first check that fails shows a toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * it reports back by local broadcast.
     */
    private void setRingtoneFromItem(int rowNumber, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(rowNumber)) {
                    audioItem = playlist.getItem(rowNumber);
                }
                if (audioItem != null) {
                    // Check to ensure this item is not a live stream
                    if (audioItem.source.isLive()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)
                        );
                        Toast.makeText(
                                Audio621043.this,
                                message,
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!isPhoneTypeGsm() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Audio621043.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(
                                Audio621043.this,
                                SetRingtoneService.class
                        );
                        intent.putExtra(
                                "com.example.lovesongbollywoodoffline.SetRingtoneService.AUDIO_ITEM",
                                audioItem
                        );
                        intent.putExtra(
                                "com.example.lovesongbollywoodoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );
                        intent.putExtra(
                                "com.example.lovesongbollywoodoffline.SetRingtoneService.RINGTONE_TYPE",
                                type
                        );
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            Audio621043.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        Audio621043.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    Audio621043.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Compares with the value of Environment.MEDIA_MOUNTED, so storage mounted read-only counts as
     * not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so older versions
     * always report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Returns true when there is no TelephonyManager or when the phone type is anything other than
     * PHONE_TYPE_NONE (0). CDMA and SIP phones therefore pass as well.
     */
    private boolean isPhoneTypeGsm() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE
        );
        return (
                telephonyManager == null
                        || telephonyManager.getPhoneType() != 0
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showChoiceDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(Audio621043.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its label for toast messages. Any other value throws, so
     * callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type)
                );
        }
        return getString(labelId);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services and registers the three receivers with the local broadcast manager. Each
     * step is guarded so that a repeated start does not bind or register twice. broadcastManager
     * must already exist, and onCreate sets it before any start.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && ! serviceBindRequested) {
            // Bind our playback service
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.example.lovesongbollywoodoffline.audio.action.START",
                    null,
                    Audio621043.this,
                    AudioService.class
            );
            serviceIntent.putExtra(
                    "com.example.lovesongbollywoodoffline.extra.PLAYER_TYPE",
                    0
            );
            bindService(serviceIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        if (!cacheServiceBound) {
            bindService(
                    new Intent(Audio621043.this, AudioCacheService.class),
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.lovesongbollywoodoffline.broadcast.STATE_CHANGED"
            );
            intentFilter.addAction("com.example.lovesongbollywoodoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.lovesongbollywoodoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.lovesongbollywoodoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.lovesongbollywoodoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.example.lovesongbollywoodoffline.SetRingtoneService.RINGTONE_SET"
            );
            ringtoneIntentFilter.addAction("com.example.lovesongbollywoodoffline.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            playlistManagerIntentFilter.addAction("com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        // Draws the controls from what is known now. onServiceConnected draws them again once the
        // bind completes.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only an expandable playlist is refreshed here. Manager status EXPANDED starts a new
     * expansion, SAVED reloads the saved file with a one-day age limit, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            // Check load status, see if we need to re-expand
            LoadStatus status = Audio621043_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                // The saved playlist may be up to a day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The scroll position, player state and playing index are saved on each pause so
     * restoreListPosition can scroll back later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Tears down everything onStart set up. Unbinding also resets serviceBindRequested, so the
     * next start binds again. audioService itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist if it can expand, but isn't saving or expanding at the moment
        if (
                playlistExpandable
                && !Audio621043_PlaylistManager.isSavingOrExpanding(this)
                ) {
            savePlaylist();
        }
        // Cancelling with interruption lets doInBackground stop at its next isCancelled check, and
        // a cancelled AsyncTask does not run onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound ) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulled so that setTrackTitle and updateSeekBar look these views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels an info lookup that is still running, and drops the pending item and the service
        // reference before the activity is destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Lower-cases CLASSNAME and appends _event, which gives audio_event.
     */
    private static String getEventName() {
        return CLASSNAME.toLowerCase() + "_event";
    }

    /**
     * Receive status changes from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service is playing this screen's playlist, so
            // playback started from another list leaves these controls alone.
            if (!isPlayingThisPlaylist()) {
                // This broadcast is about another playlist
                return;
            }
            if ("com.example.lovesongbollywoodoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.STATE");
                intent.getIntExtra("com.example.lovesongbollywoodoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must send the
                // name of a PlayerState constant.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // While preparing, the title comes from the service, the pause button shows,
                    // the blink stops, and the position is reset to 0:00.
                    case Preparing:
                        // Clear seek and indicate buffering
                        if (audioService != null ) {
                            setTrackTitle(
                                    audioService.getTrackTitle()
                            );
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked only when it shows something other than the no_track
                    // text, so that placeholder stays visible after a stop.
                    case Stopped:
                        // Update seekbar and time indicators
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideTrackTitleBlink();
                        if (
                                statusText != null
                                && !statusText.equals(getString(R.string.no_track))
                                ) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;
                    case Paused:
                        // Update UI so user can resume playback
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows can reflect the new
                // player state.
                RecyclerView.Adapter itemListAdapter = recyclerView.getAdapter();
                if (itemListAdapter != null) {
                    itemListAdapter.notifyDataSetChanged();
                }
            } else if ("com.example.lovesongbollywoodoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.example.lovesongbollywoodoffline.extra.SEEK_POSITION",
                            0
                    );
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.lovesongbollywoodoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.example.lovesongbollywoodoffline.extra.NOW_PLAYING_TEXT"
                );
                // Empty text becomes the no_track placeholder. While the service is stopped,
                // non-empty text is blanked unless the title currently shows the placeholder,
                // which matches the Stopped case above.
                if (
                        nowPlayingText == null
                        || nowPlayingText.length() == 0
                        ) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (
                        audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))
                        ) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.example.lovesongbollywoodoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.lovesongbollywoodoffline.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the cache service for the file's path and checks the disk. Returns false when no cache
     * service is bound or the name is null or empty.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Synchronize the on-screen track list with the current state of the cache.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The creator sets this before execute. doInBackground reads the playlist and both
         * services through it.
         */
        Audio621043 activity;

        /**
         * Runs on the main thread and redraws the list only when an entry changed and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks the playlist on a background thread and corrects cache entries. A pinned entry
         * gets setItemFlag(false) when caching is disabled or its file is missing. An unpinned
         * DOWNLOADED entry gets setItemFlag(true) when its file is present and status NONE
         * otherwise. With a service, QUEUED entries start downloading on Wi-Fi, and PLAYING or
         * STREAMING marks on other rows become STOPPED. The playing row is then stamped PLAYING,
         * STREAMING or PAUSED. The result is true if any entry changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (
                    playlist != null
                            && activity.audioCacheService != null
                    ) {
                boolean cacheIsEnabled = NetworkUtils.isCacheEnabled();
                boolean onWifi = NetworkUtils.isWifiConnected();
                // With a service, each row is also compared with the item being played. Without
                // one, only pin and download state are checked.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist()
                    );
                    // Get the current track so its status can be kept
                    AudioItem nowPlaying = isPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop ends early once the task is cancelled, for example by onStop.
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            if (activity.audioCacheService.isCacheEntryPresent(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
                                if (cacheItem.pinned) {
                                    // Pinned flag is set, check for the presence of the pinned file
                                    if (!(cacheIsEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Not a pinned file, check that the downloaded file is present
                                    if (cacheIsEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                itemId,
                                                CacheItem.Status.NONE
                                        );
                                    }
                                    // Both outcomes change what the row shows, so either one
                                    // counts as a change.
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading only on Wi-Fi, and only if they
                                // are downloadable and not live streams.
                                if (
                                        onWifi
                                                && status == CacheItem.Status.QUEUED
                                                ) {
                                    if (
                                            audioItem.isDownloadable()
                                                    && !audioItem.source.isLive()
                                            ) {
                                        activity.audioCacheService.downloadIfNeeded(
                                                audioItem.uri
                                        );
                                    }
                                } else if (
                                        (status == CacheItem.Status.PLAYING
                                                || status == CacheItem.Status.STREAMING)
                                                && (!isPlaylistPlaying || !isNowPlaying)
                                        ) {
                                    activity.audioCacheService.setItemStatus(
                                            itemId,
                                            CacheItem.Status.STOPPED
                                    );
                                    changed = true;
                                }
                            }
                            // Runs even when the row has no cache entry, so the playing item is
                            // marked whether or not it was cached before.
                            if (
                                    isPlaylistPlaying
                                            && isNowPlaying
                                    ) {
                                if (activity.audioService.isPlaying()) {
                                    if (
                                            activity.audioService.isStreaming()
                                            ) {
                                        activity.audioCacheService.setItemStatus(
                                                itemId,
                                                CacheItem.Status.STREAMING
                                        );
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                itemId,
                                                CacheItem.Status.PLAYING
                                        );
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            itemId,
                                            CacheItem.Status.PAUSED
                                    );
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, playback marks are left alone and only pins and
                    // downloaded files are reconciled.
                    int size = activity.playlist.size();
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            if (activity.audioCacheService.isCacheEntryPresent(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
                                if (cacheItem.pinned) {
                                    // Pinned flag is set, check for the presence of the pinned file
                                    if (cacheIsEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Entries that are already consistent are skipped with
                                        // continue, so they do not set changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemId, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    // Not a pinned file, check that the downloaded file is present
                                    if (cacheIsEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                itemId,
                                                CacheItem.Status.NONE
                                        );
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework keeps state across a configuration change. onPause clears it
        // again.
        retainedInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * A fixed, named preferences file holds the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "com.example.lovesongbollywoodoffline.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index. commit writes synchronously, so the values
     * are stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences scrollPreferences = getPreferences(Context.MODE_PRIVATE);
            if (scrollPreferences != null) {
                SharedPreferences.Editor scrollInfo = scrollPreferences.edit();
                if (scrollInfo != null) {
                    scrollInfo.putInt(LISTPOSITION_SAVED, listIndex);
                    if (playlist != null) {
                        scrollInfo.putString(
                                PLAYERSTATE_SAVED,
                                playlist.playerState.name()
                        );
                        scrollInfo.putInt(PLAYING_TRACK, playlist.getCurrentIndex());
                    }
                    scrollInfo.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to 0 when none was saved. refreshList calls this each time the
     * adapter receives a playlist.
     */
    private void restoreListPosition() {
        SharedPreferences scrollPreferences = getPreferences(Context.MODE_PRIVATE);
        if (scrollPreferences != null) {
            int listIndex = scrollPreferences.getInt(LISTPOSITION_SAVED, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The saved preference takes precedence. The playlist's mode and then the service's mode are
     * used only when no saved mode can be read, and SEQUENTIAL is the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null ) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A missing key defaults to OFF, so null comes back only when there is no preferences object.
     * A stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences modePreferences = getPlayerPreferences();
        if (modePreferences != null) {
            String modeName = modePreferences.getString(
                    REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()
            );
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Like loadSavedRepeatMode: a missing key yields SEQUENTIAL, and an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences modePreferences = getPlayerPreferences();
        if (modePreferences != null) {
            String modeName = modePreferences.getString(
                    SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Saves what onCreate needs to rebuild the info dialogs, the refresh spinner and the status
     * text. The scroll offset is written only while the info dialog is showing, so otherwise
     * onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // and information for track info dialogs
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (
                showingTrackInfo
                && trackInfoView != null
                ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_TITLE, trackInfoTitle);
        outState.putString(TRACK_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_ARTIST, trackInfoArtist);
        outState.putString(TRACK_YEAR, trackInfoYear);
        outState.putString(TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(REFRESH_ACTIVE, startProgressWhenReady);

        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatchColor of -1 means there is none, and the controls keep their background. The
        // text color is applied in either case, and -1 there means the theme decides.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * activeColor comes from textColor, or from the toolbar theme's primary color when textColor
     * is -1. inactiveColor is the theme's secondary color relative to activeColor. Example:
     * textColor -1 with no toolbar theme leaves activeColor at its current value, initially
     * 0xdfffffff, and inactiveColor equal to it.
     */
    private void applyToolbarColors(int textColor) {

        if (textColor == -1) {
            // No color given, take it from the toolbar theme
            int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }
        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat icons start in inactiveColor. updateShuffleIndicator and
        // updateRepeatIndicator later tint them by mode.
        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * shareMenuEnabled either pins the share item to the bar or removes it. refreshMenuItem is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // If the feature has been switched off, strip it out.
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is prepared. Any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {

        // After the base class's delayed load, the ad is loaded again into contentAdLayout.
        super.onDelayedAdLoad();
        AdLoader.load(
                Audio621043.this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates a new trackInfoView every time it
     * is created, replacing any view made by prepareTrackInfoDialog. OK and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG: {
                LayoutInflater trackInflater = LayoutInflater.from(Audio621043.this);
                trackInfoView = trackInflater.inflate(
                        R.layout.audio_track_info,
                        null
                );
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info)
                );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling aborts the lookup and removes the dialog, so
                                // onCreateDialog builds a fresh one next time. With no task
                                // running, the cancel does nothing more.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the progress dialog it starts a lookup for
     * pendingItem: StreamInfoTask for live streams not already known to fail, AssetInfoTask on a
     * descriptor for local assets, and UrlInfoTask for anything else. Every path ends in
     * showTrackInfo, which removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG : {
                // Show the saved track information
                if (
                        showingTrackInfo
                        && trackInfoView != null
                        ) {
                    updateTrackInfoText();
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG : {
                final AudioItem audioItem = pendingItem;
                // Get the info in the background, since some tracks require
                // communicating with a server
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A stream that returned nothing before is not queried again, and its info
                        // is built from the item alone.
                        if (isNewTrackInfo(audioItem.uri)) {
                            pendingItem = audioItem;
                            TrackTask.Listener streamListener = new TrackTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackResult result) {
                                    if (result == null || result == TrackResult.none()) {
                                        // Remember the stream so it isn't queried again
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            // Just show the info we have.
                            showTrackInfo(audioItem, TrackResult.none());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackTask.Listener fileListener = new TrackTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        if (audioItem.isLocalAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                            currentTask = assetInfoTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist.folder;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder "songs" and file "a.mp3" give "songs/a.mp3". A null or
                                // empty folder uses the file name alone.
                                String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName
                                        : fileName;
                                // openFd works only for assets stored uncompressed. Otherwise it
                                // throws, and the failure path below reports empty info.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                // Could not open the descriptor, report failure
                                if (mainHandler != null) {
                                    mainHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    showTrackInfo(audioItem, TrackResult.none());
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(fileListener);
                            currentTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }

                } else {
                    // There is no track to show info for
                    if (mainHandler != null) {
                        // With no item to look up, the progress dialog is removed on a later turn
                        // of the main thread.
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                }
                        );
                    }
                }
            }
        }
    }

    /**
     * Fills the track info view from the track info fields. Does nothing until the view exists.
     */
    void updateTrackInfoText() {
        if (trackInfoView == null) {
            return;
        }
        View view;
        TextView textView;

        // A null or empty title shows the track_has_no_title text.
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            String trackTitle =
                    (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    ? getString(R.string.track_has_no_title)
                    : trackInfoTitle;
            textView.setText(trackTitle);
        }

        // Artist
        view = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Every optional section follows the same rule. When the value is non-empty, the heading,
        // divider and text are shown; otherwise all three are set to GONE so the section takes no
        // space.
        if (
                trackInfoArtist != null
                && trackInfoArtist.length() > 0
                ) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Album
        view = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (
                trackInfoAlbum != null
                && trackInfoAlbum.length() > 0
                ) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Year
        view = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (
                trackInfoYear != null
                && trackInfoYear.length() > 0
                ) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Shoutcast
        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (
                trackInfoShoutcast != null
                && trackInfoShoutcast.length() > 0
                ) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Description
        view = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (
                trackInfoDescription != null
                && trackInfoDescription.length() > 0
                ) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // Scroll to the saved position
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after layout, when the full content height
                    // is known. The saved offset is therefore restored only when a description is
                    // present.
                    scrollView.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }
                    );
                }
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes sure the track info view exists, so its text can be filled before the dialog shows.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView == null) {
            trackInfoView = LayoutInflater.from(Audio621043.this).inflate(
                    R.layout.audio_track_info,
                    null
            );
        }
    }

    /**
     * Empties the track info fields and the scroll offset.
     */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Called from task listeners and error paths. Task bookkeeping is cleared at once, and all
     * field and dialog work is posted to the main thread. With real info, the title gains the
     * looked-up title and the stream text lists online state, listeners, peak, maximum and
     * bitrate. Otherwise only the item's title and description are used. Artist, album and year
     * are blanked in both cases.
     */
    protected void showTrackInfo(
            final AudioItem item,
            final TrackResult result
    ) {

        currentTask = null;
        pendingItem = null;

        // Views may only be touched from the main thread
        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {

                        @Override
                        public void run() {

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            if (
                                    result != null
                                    && result != TrackResult.none()
                                    ) {
                                // There's some info
                                String lineSeparator =
                                        System.getProperty(
                                                "line.separator"
                                        );
                                // Example: item title "Radio" and looked-up title "Song" give
                                // "Radio", an empty line, then "Song". An empty looked-up title
                                // leaves just "Radio".
                                trackInfoTitle = (
                                        result.getTitle().length() > 0
                                        ? item.title
                                                + lineSeparator
                                                + lineSeparator
                                                + result.getTitle()
                                        : item.title
                                );
                                trackInfoShoutcast = getString(
                                        result.online != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline
                                )
                                        + lineSeparator
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.totalListeners
                                )
                                        + lineSeparator
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        result.peakListeners
                                )
                                        + lineSeparator
                                        + getString(
                                        R.string.metadata_max_listeners,
                                        result.maxListeners
                                )
                                        + lineSeparator
                                        + getString(
                                        R.string.metadata_bitrate,
                                        result.bitrate
                                );
                            } else {
                                // There's no information present
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(SHOW_TRACK_INFO_DIALOG);
                            isNewTrackInfo(
                                    item.uri
                            );
                        }
                    }
            );
        }
    }

    /**
     * False for a null uri or for the uri of the last stream that returned nothing, and true for
     * any other uri.
     */
    private boolean isNewTrackInfo(String testUri) {
        return (
                testUri != null
                && !testUri.equals(lastBadHtml)
        );
    }

    /**
     * Items not consumed here go to super. The shuffle entries leave consumed false, so super sees
     * them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(
                        Audio621043.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, because refreshList restores it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share: {
                String text = "";
                // Share text falls back in order. First come the service's track title and
                // shareable URI when its player is ready, then the playlist's current item, then a
                // line built from the app's default name.
                if (
                        audioService != null
                                && audioService.isPlayerReady()
                        ) {
                    String title = audioService.getTrackTitle();
                    if (
                            title != null
                                    && title.length() > 0
                                    && !title.equals(getString(R.string.no_track))
                            ) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (
                            audioItem != null
                                    && audioItem.isShareable()
                            ) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (
                        (playlist != null)
                                && (playlist.getCurrentIndex() != -1)
                        ) {
                    text = buildListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(
                            R.string.listening_to,
                            NameHelper.getDefaultName(
                                    this,
                                    fallbackNameId
                            )
                    );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as consumed only when a playlist exists. Without one
                // they go to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio621043.this,
                                    audioService.getClass()
                            )
                    );
                }
                consumed = true;
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return(consumed);
    }

    /**
     * Handle user selections from the list item context menus.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (contextShareEnabled) {
                        // The share text comes from buildListeningToText. If that text is empty, a
                        // line with the app's default name is used instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningTo = buildListeningToText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(
                                            R.string.listening_to,
                                            NameHelper.getDefaultName(
                                                    this,
                                                    fallbackNameId
                                            )
                                    );
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is held in pendingItem because onPrepareDialog reads it
                            // when the progress dialog opens.
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                    // Download the track, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (
                                audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.source.isLive()
                                ) {
                            // Separate codes from RequestCodes.next keep the play and load
                            // PendingIntents from colliding, because getService returns the
                            // existing PendingIntent for a matching intent and code.
                            int playRequestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.example.lovesongbollywoodoffline.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra("com.example.lovesongbollywoodoffline.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.example.lovesongbollywoodoffline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra(
                                        "com.example.lovesongbollywoodoffline.extra.PLAYLIST_ID",
                                        playlist.id
                                );
                            }
                            playIntent.putExtra(
                                    "com.example.lovesongbollywoodoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio621043_PlaylistManager.getActionPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.example.lovesongbollywoodoffline.extra.TITLE", title);
                            }
                            // The play request carries a PendingIntent that loads this screen's
                            // saved playlist file through the playlist manager.
                            Intent loadIntent = Audio621043_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio621043_playlist.json"
                            );
                            playIntent.putExtra(
                                    "com.example.lovesongbollywoodoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                            );
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    playRequestCode,
                                    playIntent,
                                    0
                            );
                            if (playPendingIntent != null) {
                                // With the cache service bound, the download starts directly with
                                // the play PendingIntent. Otherwise a DOWNLOAD intent carries the
                                // uri, the autoplay flag and the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.example.lovesongbollywoodoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.example.lovesongbollywoodoffline.extra.AUTOPLAY_INTENT",
                                            playPendingIntent
                                    );
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the track only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (
                                audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.source.isLive()
                                ) {
                            // Without a bound cache service, a DOWNLOAD intent with autoplay false
                            // is sent. With one bound, downloadIfNeeded is called directly.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.example.lovesongbollywoodoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadIfNeeded(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs both a playlist and a bound cache service;
                    // without either, nothing happens.
                    if (
                            playlist != null
                                    && audioCacheService != null
                            ) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause acts only when the service plays this list and the row is available in
                    // it. The following stop group uses the same condition.
                    if (
                            audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isIndexAvailable(itemId)
                            ) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        Audio621043.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                case 17:
                    if (
                            audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isIndexAvailable(itemId)
                            ) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Audio621043.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                case 18:
                    // Group 18 rewinds the service to 0 when it plays this list and the row is
                    // available. When the cache service is bound, the cached size of the row's
                    // track is reset to 0 as well, and the list is redrawn if anything changed.
                    if (
                            audioService != null
                            && playlist != null
                            ) {
                        boolean updateRequired = false;
                        if (
                                playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isIndexAvailable(itemId)
                                ) {
                            // Restart the current track and reset its cached size
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getTrackId(itemId),
                                        0
                                );
                            }
                            updateRequired = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                    playlist.getTrackId(itemId),
                                    0
                            );
                            updateRequired = true;
                        }
                        if (updateRequired) {
                            RecyclerView.Adapter itemListAdapter = recyclerView.getAdapter();
                            if (itemListAdapter != null) {
                                itemListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Without a bound cache service, a DELETE intent with the uri is sent
                            // instead.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.example.lovesongbollywoodoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                deleteIntent.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the pending operation and then asks the user. OK opens the system write-settings page
     * for this package. Its result returns through onActivityResult to checkWritePermissions,
     * which resumes with the stored type and row.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        permissionRequestCode = ringtoneType;
        pendingRingtonePosition = position;

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener choiceClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingRingtonePosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the write settings page for this app
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                        );
                        intent.setData(
                                Uri.parse(
                                        "package:" + getPackageName()
                                )
                        );
                        startActivityForResult(
                                intent,
                                WRITE_SETTINGS_REQUEST
                        );
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingRingtonePosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        };
        showChoiceDialog(
                prompt,
                choiceClickListener,
                cancelListener
        );
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and starts its current
     * index, or 0 without a playlist. Prev and next go to the service only when it plays this
     * list; otherwise they move this playlist's index and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                Audio621043.this,
                                audioService.getClass()
                        );
                        playIntent.putExtra(
                                "com.example.lovesongbollywoodoffline.extra.TRACK_INDEX",
                                playlist != null
                                        ? playlist.getCurrentIndex()
                                        : 0
                        );
                        playIntent.putExtra(
                                "com.example.lovesongbollywoodoffline.extra.PLAYER_TYPE",
                                0
                        );
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        Audio621043.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Audio621043.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                case R.id.prev:
                    // Only when the service plays this list can audioService be used here without
                    // a null check, because isPlayingThisPlaylist has already tested it.
                    if (isPlayingThisPlaylist()) {
                        startService(
                                new Intent(
                                        audioService.getPrevAction(),
                                        null,
                                        Audio621043.this,
                                        audioService.getClass()
                                )
                        );
                    } else {
                        // Move the playlist's current track to the previous item.
                        if (playlist != null) {
                            playlist.previousTrack();
                            RecyclerView.Adapter itemListAdapter = recyclerView.getAdapter();
                            if (itemListAdapter != null) {
                                itemListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    Audio621043.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(
                                new Intent(
                                        audioService.getNextAction(),
                                        null,
                                        Audio621043.this,
                                        audioService.getClass()
                                )
                        );
                    } else {
                        if (playlist != null) {
                            playlist.nextTrack(
                                    Playlist.AdvanceSource.MANUAL
                            );
                            RecyclerView.Adapter itemListAdapter = recyclerView.getAdapter();
                            if (itemListAdapter != null) {
                                itemListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    Audio621043.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(
                                        R.string.audio_shuffle_is_on
                                )
                        );
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(
                                        R.string.audio_shuffle_is_off
                                )
                        );
                    }
                    break;
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                            );
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                            );
                            break;
                        default:
                            break;
                    }
            }
        }
    }

    /**
     * Applies the mode to the service and to this playlist, draws the indicator and commits the
     * mode to preferences, where getRepeatMode reads it first. A null or empty message, as passed
     * by menu choices, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Also set the playlist repeat mode for automatic playlist advances
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Re-save the repeat mode in our preferences
        SharedPreferences modePreferences = getPlayerPreferences();
        if (modePreferences != null) {
            SharedPreferences.Editor prefs = modePreferences.edit();
            if (prefs != null) {
                prefs.putString(REPEAT_MODE, mode.name());
                prefs.commit();
            }
        }
        if (
                message != null
                        && message.length() > 0
                ) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon in inactiveColor, ONE_TRACK uses the repeat-one icon in activeColor,
     * and ALL_TRACKS uses the plain icon, which ends up tinted activeColor by the final
     * setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            )
                    );
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    iv.setColorFilter(
                            ThemeUtils.getColorAttr(
                                    this,
                                    R.attr.colorPrimary
                            )
                    );
                    color = activeColor;
                    break;
                default:
                    iv.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    iv.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    return;
            }
            iv.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    /**
     * Choosing SHUFFLE reshuffles this playlist every time, even if it is already shuffled. It
     * also shuffles the service's playlist, unless that list matchesPlaylist this one, in which
     * case only this list is shuffled. The mode is committed to preferences so getShuffleMode
     * returns it afterward.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set our saved playlist's shuffle state.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set the service's shuffle state, is there one?
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (
                    mode == Playlist.ShuffleMode.SHUFFLE
                    && (
                            playlist == null
                            || !servicePlaylist.matchesPlaylist(playlist)
                    )
            ) {
                servicePlaylist.shuffle();
            }
        }
        // Update the shuffle indicator
        updateShuffleIndicator(mode);
        // Re-save the shuffle mode in our preferences
        SharedPreferences modePreferences = getPlayerPreferences();
        if (modePreferences != null) {
            SharedPreferences.Editor prefs = modePreferences.edit();
            if (prefs != null) {
                prefs.putString(SHUFFLE_MODE, mode.name());
                prefs.commit();
            }
        }
        if (
                message != null
                        && message.length() > 0
                ) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses inactiveColor. SHUFFLE keeps the icon and uses
     * activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    ib.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    ib.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    return;
            }
            ib.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    /**
     * Shows the refresh progress, or remembers to do so once the menu item exists.
     **/
    private void showRefreshAction() {

        boolean showProgress = true;
        // Without the menu item the flag stays true, and onCreateOptionsMenu shows the spinner
        // once the item exists. With the item, the flag is cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showProgress = false;
        }
        startProgressWhenReady = showProgress;
    }

    /**
     * True when the service's playlist isSameAs this one. It gates receiver updates, seek control
     * and whether prev and next go to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return (
                audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
        );
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service is on this list; in every other
        // case the play button shows.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void hideTrackTitleBlink() {
        // Stops the pause blink and leaves the time visible, whichever phase the blink was in.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Looks the seek bar up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always finds the seek bar again. Without a service on this list, the controls go idle and
     * the title shows the no_track text. Otherwise max is set to the duration and progress to the
     * position. The title comes from the service only if the current one is missing or the
     * placeholder, and the one-second updater is posted while playing. A listener forwards the
     * user's drags as seeks.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (
                    audioService == null
                    || !isPlayingThisPlaylist()
                    ) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackTitleBlink();
                RecyclerView.Adapter itemListAdapter = recyclerView.getAdapter();
                if (itemListAdapter != null) {
                    itemListAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPlayerReady()) {
                    seekBar.setMax(audioService.getDuration());

                    if (
                            trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))
                            ) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int durationPosition = audioService.getDuration();
                    String duration;
                    if (durationPosition != -1) {
                        duration = TimeFormatter.format(durationPosition);
                    } else {
                        duration = "0:00";
                    }
                    setTotalTimeText(duration);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                if (
                                        fromUser
                                                && audioService != null
                                    ) {
                                    // A drag always updates the time text, but it seeks only while
                                    // the service still plays this list.
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even if the view cannot be found, so later placeholder checks
        // still see the text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Order matters here. The broadcast manager is created before onStart registers receivers, the
     * controls stub is inflated before the buttons are looked up, and the recycler view exists
     * before refreshList runs. Saved state restores the dialog fields and flags. Unless the
     * manager is already busy, an expandable playlist is loaded from file and a fixed one is built
     * straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(Audio621043.this);
        setToolbarTitle(R.string.Audio621043_activity_title);
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep its own root id instead of taking the stub's
            // id.
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControl = musicControlStub.inflate();
            if (musicControl == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio621043.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio621043.this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio621043.this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio621043.this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio621043.this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio621043.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameId == -1) {
            fallbackNameId = NameHelper.getDefaultNameId(Audio621043.this);
        }
        boolean restoredPendingItem = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            restoredPendingItem = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(REFRESH_ACTIVE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Names the row to play once the playlist and the service are both available; -1 when
            // the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Initialize the Playlist if necessary.
        if (!Audio621043_PlaylistManager.isLoadingOrExpanding(Audio621043.this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio621043_track_types,
                    R.array.Audio621043_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                long age;
                // When restored state shows info dialog activity, maxAge 0 is passed instead of
                // one day.
                if (
                        showingTrackInfo
                                || restoredPendingItem
                        ) {
                    age = 0;
                } else {
                    // Playlist can be up to a day old
                    age = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(age);
            } else {
                // A non-expandable playlist is built synchronously here, without the playlist
                // manager, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio621043/playlist_1068607_893159_621043";
                Playlist.PlaylistExpander trackExpander = playlistExpander
                        .withTracks(
                                Audio621043.this,
                                R.array.Audio621043_track_files,
                                R.array.Audio621043_track_titles,
                                R.array.Audio621043_track_descriptions,
                                R.array.Audio621043_track_types
                        );
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // A restored bundle already holds playlistExpandable and needRefreshAction, so they
            // are recomputed only on a fresh start. The playlist itself arrives later through the
            // manager's broadcasts.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio621043_track_types,
                        R.array.Audio621043_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio621043_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(
                Audio621043.this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * saved row. If both the playlist and the service exist, it settles pending auto-play: the row
     * named by the intent first, or otherwise the first track when autoPlayPending is set.
     */
    public void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    Audio621043.this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio621043
            ));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (
                playlist != null
                        && audioService != null
                ) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. Play starts when the service is stopped, or when it is
                // paused on another playlist. A service paused on this playlist stays paused, and
                // a service that is neither stopped nor paused plays nothing.
                if (audioService.isStopped() || audioService.isPaused() && ! playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! playingThisPlaylist) {

                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Publishes, through the static slot, a playlist built from an expander that carries the
     * storage key and the current modes. It then starts the manager's EXPAND action with the
     * resource array ids and the file name, and SAVE_AFTER_EXPANDING asks for the result to be
     * written. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.example.lovesongbollywoodoffline.Audio621043.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio621043_PlaylistManager.class
        );
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio621043/playlist_1068607_893159_621043";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Audio621043_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra(
                "com.example.lovesongbollywoodoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621043_track_files
        );
        intent.putExtra(
                "com.example.lovesongbollywoodoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621043_track_titles
        );
        intent.putExtra(
                "com.example.lovesongbollywoodoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621043_track_descriptions
        );
        intent.putExtra(
                "com.example.lovesongbollywoodoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621043_track_types
        );
        intent.putExtra(
                "com.example.lovesongbollywoodoffline.PlaylistManager.extra.FILENAME",
                "Audio621043_playlist.json"
        );
        intent.putExtra(
                "com.example.lovesongbollywoodoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        showRefreshAction();
    }

    /**
     * Starts playback of the given playlist position through the audio service.
     * @param position          Playlist index of the track to play.
     */
    private void playTrack(final int position) {

        // The index is set on the list before the service receives it, so both agree on the
        // starting row, which TRACK_INDEX also carries.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
        // The row must exist in the adapter. A missing item or service means nothing plays, but
        // the index change above remains.
        AudioItem item = listAdapter != null ? listAdapter.getItem(position) : null;
        if (
                item != null
                        && audioService != null
                ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio621043.this,
                    audioService.getClass()
            );
            playIntent.putExtra(
                    "com.example.lovesongbollywoodoffline.extra.TRACK_INDEX",
                    position
            );
            startService(playIntent);
            // Nulled so the next title update looks the view up again.
            trackTitleView = null;
            // When not yet bound, the play intent is reused for binding, so the connection
            // callback completes setup.
            if (!serviceBound) {
                // We are not bound yet
                serviceBindRequested = true;
                bindService(
                        playIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE
                );
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reuses one toast and only changes its text, so quick taps replace the message. A null or
     * empty message shows nothing.
     */
    private void showToast(String message) {
        if (
                message != null
                        && message.length() > 0
                ) {
            if (toast == null) {
                toast = Toast.makeText(
                        Audio621043.this,
                        "",
                        Toast.LENGTH_SHORT
                );
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
}
