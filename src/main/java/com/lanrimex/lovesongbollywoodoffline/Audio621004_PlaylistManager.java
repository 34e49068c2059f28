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

/**
 * Runs load, expand and save one intent at a time on the IntentService worker thread. Cancellation
 * is handled in onStartCommand on the main thread instead, so it can interrupt work already in
 * progress. Each status change is stored in shared preferences so that readStatus() can see it
 * from outside the service.
 */
public class Audio621004_PlaylistManager extends IntentService {

	/**
	 * The current status.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Set true to ask to cancel loading the Playlist.
	 */
	private volatile boolean cancelRequested;

	/**
	 * When loading or saving, this is the reference to the load/save state
	 * object.
	 */
	private volatile Playlist.PlaylistStorage store;

	/**
	 * During {@link LoadStatus#EXPANDING}, store values expanded from the array
	 * definition.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The Playlist which was last loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate(), so it is ready before any intent is handled. All broadcasts stay within
	 * this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * You will need to set the following extras: {@link #EXTRA_FILENAME},
	 * {@link #EXTRA_MAX_AGE_MILLISECS}.
	 */
	public static final String ACTION_LOAD = "com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.action.LOAD";

	/**
	 * Expand the current Playlist from array resources. You will need to set
	 * the following extras:
	 * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
	 * {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID},
	 */
	public static final String ACTION_EXPAND = "com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.action.EXPAND";

	/**
	 * Save the current Playlist. You will need to set the following extras:
	 * {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_SAVE = "com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.action.SAVE";

	/**
	 * Loading, expanding or saving must be cancelled.
	 */
	public static final String ACTION_CANCEL = "com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.action.CANCEL";

	/**
	 * String intent extra for the playlist filename.
	 */
	public static final String EXTRA_FILENAME = "com.example.lovesongbollywoodoffline.PlaylistManager.extra.FILENAME",
			/**
			 * String intent extra for a Playlist id.
			 */
			EXTRA_PLAYLIST_ID = "com.example.lovesongbollywoodoffline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * String intent extra for the name of the current status.
	 */
	public static final String EXTRA_STATUS = "com.example.lovesongbollywoodoffline.PlaylistManager.extra.STATUS";

	/**
	 * Long intent extra for the maximum age in milliseconds of a loaded
	 * playlist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lovesongbollywoodoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * {@link String[]} Android String resource containing the file of each
	 * track in the Playlist definition.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.example.lovesongbollywoodoffline.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * {@link String[]} Android String resource containing each human-readable
	 * title.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.example.lovesongbollywoodoffline.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * {@link String[]} Android String resource containing each human-readable
	 * description.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lovesongbollywoodoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * {@link String[]} Android String resource containing each human-readable
	 * track type.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lovesongbollywoodoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * {@code Boolean}: when true, the expanded Playlist is saved to
	 * {@link #EXTRA_FILENAME}.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lovesongbollywoodoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast action when loading has completed successfully: you will
	 * require intent extras {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action when loading, expanding or saving has failed or was
	 * cancelled: you will require intent extra {@link #EXTRA_STATUS} and
	 * optionally {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
	 */
	public static final String BROADCAST_ERROR = "com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcast action when no playlist was loaded: you will require intent
	 * extras {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action when playlist was successfully saved: you will require
	 * intent extra {@link #EXTRA_FILENAME}.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action when playlist was successfully expanded: you will require
	 * intent extra {@link #EXTRA_PLAYLIST_ID}.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Default constructor.
	 */
	public Audio621004_PlaylistManager() {
		// The IntentService uses this name for its worker thread.
		super("Audio621004_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * While the status is SAVING the store is not flagged as cancelled, so a write already under
	 * way is not interrupted when the service is destroyed.
	 */
	@Override
	public void onDestroy() {

		// Cancel signal.
		if (status != LoadStatus.SAVING && store != null
				&& (store.isPending() || store.isRunning()))
			store.state = Playlist.PlaylistStorage.LoadState.CANCELLED;

		// Cancel expanding.
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();

		super.onDestroy();
	}

	/**
	 * Build an intent which loads the named Playlist with no maximum age.
	 * 
	 * @param context
	 *            The context.
	 * @param filename
	 *            The name of the Playlist to load.
	 * @return The load intent.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio621004_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist(). An intent that lacks this extra
		// gets 86400000 ms (24 hours) in onHandleIntent() instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Load the Playlist.
	 * 
	 * @param filename
	 *            Name of the file to read.
	 * @param maxAgeMillisecs
	 *            Maximum age in milliseconds before data should be considered
	 *            {@link LoadStatus#STALE}. Set this value to zero -- or
	 *            negative -- to disable the maximum age.
	 * @return The Playlist if successful, {@code null} if not.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStorage();
		if (store != null) {
			try {
				// The time is taken before reading, so the age is measured from when the load
				// started.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				// If the store is invalid or missing, the result stays null and the status is not
				// changed here. onHandleIntent() treats an invalid store as cancelled. A missing
				// file is broadcast as not loaded, with the status still LOADING.
				if (!store.isCancelled() && !store.isFailed()) {
					final long age = now - store.timestamp;
					// With a limit of 86400000 ms, a file saved 90000000 ms ago is stale. A
					// timestamp later than now, for example after a clock change, also counts as
					// stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(LoadStatus.STALE);
					} else {
						playlist = store.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent() stores
						// it in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (final IOException e) {
				// Unable to load data.
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Set the status which will be broadcast to applications and saved in the
	 * shared preferences.
	 */
	private void setStatus(final LoadStatus status) {
		// Update instance variable containing current status so that EXTRA_STATUS
		// in onHandleIntent() or broadcastError() will show the current state.
		this.status = status;

		// The key "STATUS" must match the one used by readStatus().
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast to applications that the Playlist was saved.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Return the prefix to the keys for the shared preferences. Further values
	 * may be attached to keys obtained with this prefix.
	 * 
	 * @return To be prepended to the key.
	 */
	public static String getPrefsPrefix() {
		return "com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager.";
	}

	/**
	 * Save the status of the Playlist.
	 * 
	 * @param key
	 *            Identifier for status.
	 * @param status
	 *            Status to be saved.
	 */
	private void saveStatus(final String key, final LoadStatus status) {
		// This file name must match the one used in readStatus().
		final SharedPreferences prefs = getSharedPreferences("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a readStatus() call made
				// right after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast to applications that an error has occurred.
	 * 
	 * @param playlistFilename
	 *            The filename of the playlist involved.
	 * @param playlistId
	 *            The unique identifier of the playlist involved.
	 */
	private void broadcastError(final String playlistFilename,
			final String playlistId) {
		// Send out error notification.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// This was updated upon last call to setStatus() which occurred on
		// error,
		// so will implicitly contain the error status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return The cached Playlist or {@code null} if not yet loaded.
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static, so the playlist outlives this service instance while the process
		// lives.
		return currentPlaylist;
	}

	/**
	 * @param playlist
	 *            The Playlist to cache.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Like {@link #readStatus(ContextWrapper)}, except that it returns true only
	 * if file has status of {@link LoadStatus#EXPANDING}.
	 * 
	 * @param contextWrapper
	 *            Obtain the PlaylistManager status.
	 * @return True if expanding.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// This reads the stored status, which can be left over from an earlier run of the service.
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	/**
	 * Like {@link #readStatus(ContextWrapper)}, except that it returns true only
	 * if file has status of {@link LoadStatus#LOADING} or
	 * {@link LoadStatus#EXPANDING}.
	 * 
	 * @param contextWrapper
	 *            Obtain the PlaylistManager status.
	 * @return True if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	/**
	 * Like {@link #readStatus(ContextWrapper)}, except that it returns true only
	 * if file has status of {@link LoadStatus#SAVING} or
	 * {@link LoadStatus#EXPANDING}.
	 * 
	 * @param contextWrapper
	 *            Obtain the PlaylistManager status.
	 * @return True if saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	/**
	 * Read status from shared preferences.
	 * 
	 * @param contextWrapper
	 *            Obtain the PlaylistManager status.
	 * @return LoadStatus from shared preferences, or
	 *         {@link LoadStatus#UNKNOWN} as a fall back.
	 */
	static LoadStatus readStatus(final ContextWrapper contextWrapper) {
		// If we have no status, default to UNKNOWN.
		LoadStatus result = LoadStatus.UNKNOWN;

		// Attempt to retrieve a more accurate value.
		final SharedPreferences preferences = contextWrapper
				.getSharedPreferences("com.example.lovesongbollywoodoffline.Audio621004.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			final String key = "STATUS";
			// The stored text goes through valueOf(). Renaming or removing a LoadStatus constant
			// makes an older stored name throw IllegalArgumentException.
			if (preferences.contains(key))
				result = LoadStatus.valueOf(preferences.getString(
						key, LoadStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Handle load, expand or save intent.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set first, so other components see LOADING while the file is read.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If this extra is absent, the age limit is 86400000 ms (24 hours).
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename reports ERROR_LOADING without touching the store.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Abort if cancelled.
					if (cancelRequested
							|| (store != null && store.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						// An invalid store is reported as cancelled, as is an expander still left
						// cancelled from an earlier expand.
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(/* playlistFilename= */filename,
								/* playlistId= */null);
					} else if (playlist != null) {

						// Send if successfully loaded.
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced only on a successful load.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Notify that no Playlist was loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the file was missing or invalid.
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(/* playlistFilename= */filename,
							/* playlistId= */null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the Playlist loaded earlier.
				setStatus(LoadStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load. The static field is copied into
				// a local so later changes to it do not affect this run.
				final Playlist incomplete = currentPlaylist;
				if (incomplete != null) {
					final String playlistId = incomplete.id;
					// A missing resource extra becomes 0, and getStringArray() throws
					// Resources.NotFoundException for an unknown id.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					// Set save filename.
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// Determine if playlist should be saved.
					final boolean isTargetFilenameSet = !"".equals(filename);
					final boolean wasSaveAfterExpandingSet = intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// A null filename passes this test. savePlaylist() then rejects it and reports
					// ERROR_SAVING.
					final boolean shouldSave = isTargetFilenameSet
							&& wasSaveAfterExpandingSet;

					// Abort if cancelled.
					playlist = null;
					// cancelRequested is checked only before expanding. A cancel that arrives
					// later reaches the expander through expander.cancel().
					if (cancelRequested) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(
								/* playlistFilename= */null,
								/* playlistId= */incomplete.id);
					} else if (incomplete != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId), titles = resources
										.getStringArray(titlesResId), descriptions = resources
										.getStringArray(descriptionsResId), trackTypes = resources
										.getStringArray(trackTypesResId);
								
								// The constructor takes only the id and name, so the remaining
								// metadata is copied over from the loaded playlist.
								expander.folder = incomplete.folder;
								expander.category = incomplete.category;
								expander.description = incomplete.description;
								expander.tag = incomplete.tag;

								// Attempt to expand.
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Abort if cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(
								/* playlistFilename= */null,
								/* playlistId= */playlistId);
					} else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						// Record results.
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save if requested.
						if (shouldSave)
							savePlaylist(playlist, filename);

					} else { // Send if expanding resulted in error.
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(
								/* playlistFilename= */null,
								/* playlistId= */playlistId);
					}
				} else { // Send if no playlist was loaded to expand.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(
							/* playlistFilename= */null,
							/* playlistId= */null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever currentPlaylist holds at this moment. A null playlist ends
				// in ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				// Save the current playlist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * @param current
	 *            The playlist to be saved.
	 * @param targetFilename
	 *            The filename for saving the playlist.
	 */
	private void savePlaylist(final Playlist current, final String targetFilename) {
		// Requires a playlist and a filename that is neither null nor empty. Otherwise it falls
		// through to the error broadcast below.
		if (current != null && targetFilename != null && !"".equals(targetFilename)) {
			setStatus(LoadStatus.SAVING);
			store = new Playlist.PlaylistStorage(current);
			if (store == null)
				return;
			try {
				store.save(this, targetFilename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(targetFilename);
				// Returning here skips the error path that follows.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		// Reached if the arguments were invalid or writing failed.
		setStatus(LoadStatus.ERROR_SAVING);
		// The filename may be null or empty here. broadcastError() then leaves out that extra only
		// when it is null.
		broadcastError(/* playlistFilename= */targetFilename,
				/* playlistId= */null);
	}

	/**
	 * @param flags
	 *            Passed on to the superclass.
	 * @param startId
	 *            Passed on to the superclass.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent() is still busy. cancelRequested is never reset in this
		// instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel loading, saving and expanding.
			cancelRequested = true;
			if (store != null)
				store.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf() leads to onDestroy(), which flags the store and cancels the expander a
			// second time.
			stopSelf();
		}
		// The superclass queues every intent, including ACTION_CANCEL, which then does nothing in
		// onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}
}
