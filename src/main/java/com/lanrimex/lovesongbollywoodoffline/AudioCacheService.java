package com.lanrimex.lovesongbollywoodoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service for accessing and managing audio in-cache files.
//
public class AudioCacheService extends Service implements AudioCacheApi
{
    private static final int DEFAULT_CACHE_SIZE = 1024;

    private LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;

    private long lastSaveTime;
    private long lastChangeTime;
    private long savingTime;

    private String savingFilename;

    private String currentFilename = "";     // name of the cache

    private String loadingFilename;
    private String queuedFilename = "";

    // Cache map notifications listener
    //
    private AudioCacheMap.CacheMapListener mapListener =
            new AudioCacheMap.CacheMapListener()
            {
                // With deleted true, listeners get DELETED with the key and path. With deleted
                // false, they get an error that names the path.
                @Override
                public void onEntryDeleted(
                        String key,
                        String path,
                        boolean deleted)
                {
                    if (deleted) {
                        broadcastDeleted(key,
                                path);
                    }
                    else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * mapListener is declared above, so it is already set when this initializer runs. itemListener
     * is declared further down and is still null here, which is why onCreate attaches it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(
            getDefaultCacheSize(),
            mapListener);

    private AudioCacheApi.CacheStatusListener listener;

    private static Map<String, AudioCacheMap> cacheMaps;


    // Accesses the default cache size
    //
    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }


    // Shows a notification for the foreground operation.
    //
    private void startForegroundNotification(
            Notification notification)
    {
        // Every call posts under the same notification ID, so later downloads replace the existing
        // notification rather than adding one.
        activeDownloads++;
        startForeground(
                R.id.audio_download_notification,
                notification);
    }


    // Registers a cache map
    // (associates a key with the associated cache map)
    //
    public static void registerCacheMap(
            String key,
            AudioCacheMap map)
    {
        // Null and empty keys are ignored. A null map removes the entry, which matters because
        // ConcurrentHashMap accepts neither null keys nor null values. The registry is static, so
        // it is shared by every instance in the process and outlives onDestroy.
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(
                            key,
                            map);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }


    // Gets the cache map associated to a key
    // (provided one is registered)
    //
    public static AudioCacheMap getCacheMap(
            String key
    )
    {
        AudioCacheMap map = null;
        // Returns null for a null or empty key, before any map has been registered, and for
        // unknown keys.
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps != null) {
                map = cacheMaps.get(key);
            }
        }

        return map;
    }


    // Marks a file name as "not found"
    //
    private static void markNotFound(
            Context context,
            String key)
    {
        if ((key != null) && (key.length() > 0)) {
            // The preferences file is named after the class and holds one boolean per name, for
            // example "notfound_a.cache" for key "a.cache". apply() writes to disk asynchronously.
            // This class never sets the flag back to false.
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(
                            "notfound_" + key,
                            true);
                    editor.apply();
                }
            }
        }
    }


    // Checks if a file name is marked as "not found"
    //
    private static boolean isNotFound(
            Context context,
            String key)
    {
        // Names that were never marked, and null or empty names, read as found.
        boolean notfound = false;
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);

            if (prefs != null) {
                notfound = prefs.getBoolean(
                        "notfound_" + key,
                        false);
            }
        }

        return notfound;
    }


    // Invokes the local loader service
    // (if not already busy loading
    //  the same cache)
    //
    final void loadCache(
            String key)
    {
        // The same name is not started twice while its load is still tracked in loadingFilename. A
        // different name replaces the tracked one. loadingFilename is cleared by the loader's
        // LOADED (current cache only), CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
        if ((key != null) && (key.length() > 0) &&
                !key.equals(loadingFilename))
        {
            Intent loadIntent = new Intent(
                    this,
                    AudioCacheLoader.class);

            loadIntent.putExtra("com.example.lovesongbollywoodoffline.extra.FILENAME",
                    key);

            // It is set before startService, so a repeated call made before the loader reports
            // back is filtered out above.
            loadingFilename = key;
            startService(loadIntent);

            if (key.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }


    // Invokes the local saver service
    // (if not already busy saving
    //  the same cache)
    //
    private void startSaver(
            String filename,
            AudioCacheMap map)
    {
        // Only one save is tracked at a time. A second request for the name already being saved is
        // dropped, and so are a null or empty name and a null map. savingFilename goes back to ""
        // on the saver's SAVED, CANCELLED or ERROR broadcast for that name, and in
        // onCreate/onDestroy.
        if ((filename != null) &&
            (filename.length() > 0) &&
            (map != null) &&
            !filename.equals(savingFilename))
        {
            Intent saveIntent = new Intent(
                    this,
                    AudioCacheSaver.class);

            // The saver intent carries only the file name. The map is registered under that name
            // first so that the name resolves through getCacheMap to the map being saved.
            registerCacheMap(
                    filename,
                    map);

            saveIntent.putExtra(
                    "com.example.lovesongbollywoodoffline.extra.FILENAME",
                    filename);

            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            // On API 26 and above a service started this way must call startForeground within a
            // few seconds or the system stops it.
            ContextCompat.startForegroundService(
                    this,
                    saveIntent);
        }
    }


    // Saves the cache
    // (starts the save service,
    //  it does not block the caller)
    //
    private void saveCache(
            String filename)
    {
        startSaver(
                filename,
                currentMap);
    }


    // Starts saving the current cache
    // under the current filename
    //
    private void saveCurrent()
    {
        // The map is registered under its name before the save, so a later selectCache of that
        // name reuses this object instead of loading it again.
        registerCacheMap(
                currentFilename,
                currentMap);

        saveCache(currentFilename);
    }


    // Saves the cache if it has been modified
    //
    private void saveIfModified()
    {
        // With an empty currentFilename, startSaver ignores the request and nothing is written.
        if (isModified()) {
            startSaver(
                    currentFilename,
                    currentMap);
        }
    }


    // Selects a cache
    //
    private void selectCache(
            String filename,
            boolean load)
    {

        AudioCacheMap map;

        // retrieve the cache map
        // (from the map registry)
        //
        map = getCacheMap(filename);

        // if it is not known, create a new one
        //
        if (map == null) {
            // An unknown name gets a new map of the default size, holding the previous map's
            // entries when load is true (so downloads recorded before the first named selection
            // are kept). That map is registered and becomes current right away, and the saved
            // contents arrive later through the asynchronous loader. Registering before the load
            // lets the LOADED handler's selectCache find this same map.
            AudioCacheMap previous = currentMap;
            currentMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    mapListener);
            currentMap.statusListener = itemListener;
            if (load && (previous != null)) {
                currentMap.merge(previous);
            }

            // register it
            //
            registerCacheMap(
                    filename,
                    currentMap);

            // load it
            //
            loadCache(filename);
        }
        else {
            // override the listener
            // (to handle potential status changes
            //  in the target cache)
            //
            map.cacheMapListener = mapListener;
            // Listeners are reattached because a registered map may last have served an instance
            // whose onDestroy detached them. When load is true the previous current map is merged
            // into the target, so entries recorded before the switch are kept.
            map.statusListener = itemListener;

            // if we already have a current map
            //
            if (load &&
                (currentMap != null) &&
                (map != currentMap))
            {
                // merge the current into the target
                //
                map.merge(currentMap);
            }

            // set the target cache to be the current
            //
            currentMap = map;
        }

        // the new filename becomes the current
        //
        currentFilename = filename;
    }


    // Checks if a cache contains modifications since the
    // last time it was saved.
    //
    private boolean isModified()
    {
        // Both stamps start at 0, so a fresh instance counts as unmodified until a status change
        // stamps lastChangeTime. A change and a save in the same millisecond also read as
        // unmodified. lastSaveTime moves only when the saver reports SAVED for the name in
        // savingFilename, and then to the time that save started.
        return lastChangeTime > lastSaveTime;
    }


    // Checks if a download is pending for a specified file
    // (i.e. is in progress or queued to download)
    //
    boolean isPending(String filename)
    {
        return ((pendingDownloads != null) &&
                (filename != null) &&
                (pendingDownloads.contains(filename)));
    }


    // Adds a file to the pending list.
    // A file is marked as pending when the downloader
    // service is launched to retrieve it.
    //
    private void addPendingDownload(String filename)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }


    // Cache size
    //
    @Override
    public final void setItemSize(String key, int size)
    {
        if (currentMap != null) {
            currentMap.setSize(key, size);
        }
    }


    // Cache size and status
    //
    @Override
    public final void setItemStatusWithSize(String key, int size, CacheItem.Status status)
    {
        if (currentMap != null) {
            currentMap.setSize(key, size, status);
        }
    }


    // Overwritten Status setting
    //
    @Override
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (currentMap != null) {
            currentMap.setStatus(
                    key,
                    status);
        }
    }


    // Flag setting
    //
    @Override
    public final void setItemFlag(String key, boolean state)
    {
        if (currentMap != null) {
            currentMap.setAvailable(
                    key,
                    state);
        }
    }


    // Lookup for cache items
    //
    @Override
    final public boolean isCacheEntryPresent(String key)
    {
        boolean inCache = false;

        if (currentMap != null) {
            inCache = currentMap.isCacheEntryPresent(key);
        }

        return inCache;
    }


    // Cache item get method
    //
    @Override
    public final CacheItem getCacheItem(String key) {
        // Without a current map, a spare item is returned instead of null.
        CacheItem item = CacheItem.spare();

        if (currentMap != null) {
            item = currentMap.getItem(key);
        }

        return item;
    }


    // Cache download methods
    //
    @Override
    public final boolean download(
            String filename,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent)
    {
        // Repeated requests for a file that is already pending return true at once, with no second
        // notification or count.
        boolean downloading = isPending(filename);
        if (downloading) {
            return true;
        }

        if ((currentMap != null) &&
            (filename != null) &&
            (filename.length() > 0))
        {
            // if we aren't overwriting
            // we check whether the file is already in cache
            //
            if (!overwrite) {
                // overwrite only skips this in-cache check. The downloader is still told not to
                // overwrite, and it writes to a newly picked unique name.
                boolean locallyAvailable = currentMap.isAvailable(filename);
                if (locallyAvailable) {
                    // The availability flag alone is not enough. If the file is gone from disk,
                    // the request falls through to a new download.
                    String localFile = currentMap.getFilePath(filename);

                    //verify we can read it
                    //
                    if ((new File(localFile)).exists()) {
                        // mark as ready in the map
                        //
                        currentMap.setStatus(
                                filename,
                                CacheItem.Status.READY);

                        // signal availability of the content
                        // to the sender
                        //
                        broadcastAlreadyInCache(
                                filename,
                                localFile);
                        return true;
                    }
                }
            }

            // Download manager availability
            // prior to actually issuing the commands.
            //
            boolean available = NetworkUtils.isDownloadManagerAvailable();

            // Without the download manager the item status stays unchanged and the method returns
            // false.
            if (available) {
                // issue a first notification
                //
                NotificationCompat.Builder builder = getNotificationBuilder();
                // Only a call that starts a download adds one to activeDownloads (an
                // ALREADY_IN_CACHE answer never comes back to count it down). The receivers
                // decrement it on DOWNLOADED, CANCELLED and ERROR events.
                Notification note = builder.setContentText("").build();
                startForegroundNotification(note);

                currentMap.setStatus(
                        filename,
                        CacheItem.Status.QUEUED);

                // make sure the directory exists
                //
                (new File(currentMap.getCacheDirectory())).mkdirs();

                // invoke download call
                // through the queue service
                //
                String uniqueName = currentMap.getUniqueCacheName(filename);
                // The unique target is stored before the intent is built, so getFilePath below
                // returns the new location.
                currentMap.setTargetFile(filename, uniqueName);

                Intent intent = new Intent(
                        this,
                        FileDownloader.class);

                intent.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", filename);
                intent.putExtra("com.example.lovesongbollywoodoffline.extra.TO_PATH", currentMap.getFilePath(filename));
                intent.putExtra("com.example.lovesongbollywoodoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY", autoplay);
                // The current cache name is attached so the reply can be matched against whichever
                // cache is selected when it arrives.
                intent.putExtra("com.example.lovesongbollywoodoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.lovesongbollywoodoffline.extra.TIMESTAMP", System.currentTimeMillis());

                // if an autoplay was specified
                // include its intent
                //
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // don't allow overwrite
                //
                intent.putExtra("com.example.lovesongbollywoodoffline.extra.OVERWRITE", false);

                // reject HTML responses
                //
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                // A server that answers with an HTML page instead of audio is rejected by MIME
                // type.
                intent.putStringArrayListExtra("com.example.lovesongbollywoodoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The file is marked pending only after the downloader service has been started.
                startService(intent);

                // mark downloading
                //
                addPendingDownload(filename);

                return true;
            }
        }

        // false means no map, an empty name or no download manager. In those cases nothing was
        // queued.
        return false;
    }


    // Cancel download
    // (if the entry is in progress or queued)
    //
    @Override
    public final void cancelDownload(String key)
    {
        if ((currentMap != null) &&
            (key != null) &&
            (key.length() > 0))
        {
            // if the file is busy being downloaded or just enqueued
            // send a cancel request to the downloader
            //
            CacheItem.Status status = currentMap.getStatus(key);
            // Only queued or running downloads get a cancel request. Any other status makes this a
            // no-op.
            if ((status == CacheItem.Status.QUEUED) ||
                (status == CacheItem.Status.DOWNLOADING))
            {
                // The cancel request uses an explicit component, so it reaches FileDownloader with
                // the CANCEL action.
                Intent intent = new Intent(
                        "com.example.lovesongbollywoodoffline.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);

                intent.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", key);
                intent.putExtra("com.example.lovesongbollywoodoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.lovesongbollywoodoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }


    // Cache remove
    //
    @Override
    public final boolean deleteCache(final String key)
    {
        // Deletion also requires the download manager. Without it, or for a null or empty key, the
        // method returns false.
        if ((currentMap != null) &&
            (key != null) &&
            (key.length() > 0))
        {
            // make sure the download manager is available before starting
            //
            if (NetworkUtils.isDownloadManagerAvailable()) {
                // check to see if I am in cache
                //
                boolean present = currentMap.isAvailable(key);
                // true is returned for any entry flagged available. The physical delete runs
                // asynchronously, and its outcome arrives later as a DELETED or ERROR broadcast.
                if (present) {
                    final String path = currentMap.getFilePath(key);
                    final AudioCacheMap map = currentMap;

                    if ((path != null) &&
                            (path.length() > 0))
                    {
                       // check to see if I am in the system
                       //
                        boolean localPresent = (new File(path)).exists();
                        if (localPresent) {
                            // remove the physical file
                            //
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                            {
                                @Override
                                public void onFileDeleted(boolean deleted)
                                {
                                    // on success, mark the entry as not available
                                    // and notify listeners
                                    //
                                    if (deleted) {
                                        // The entry is kept with its flag cleared and status
                                        // READY, the same state as when the file had already
                                        // vanished.
                                        map.setAvailable(key, false);
                                        map.setStatus(key, CacheItem.Status.READY);

                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            // The callback runs later, possibly after a cache switch or onDestroy,
                            // so it marks the map that held the entry when the delete started.
                            deleteTask.execute(path);
                        }
                       else {
                           // no local file
                           // update the status to reflect that
                           //
                           currentMap.setAvailable(key, false);
                           currentMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }

                    // if we got here, the call was accepted
                    //
                    return true;
                }
            }
        }

        return false;
    }


    // Marks the current cache as the specified one.
    // If a cache is already selected, it is saved first.
    //
    @Override
    public final void setCurrentCache(String filename) {
        // filename must be non-null. An empty name changes nothing.
        if (filename.length() > 0) {
            if (currentMap != null) {
                // if we are not changing anything
                // we can exit
                //
                if (filename.equals(currentFilename)) {
                    // Reselecting the current cache returns before any save, so nothing is
                    // written.
                    return;
                }

                // if no cache is selected yet
                // load the specified one and merge into it
                //
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    // The first named selection merges the unnamed startup map into the target
                    // instead of saving it, because there is no name to save it under.
                    selectCache(filename, true);
                    return;
                }

                // save the current cache (async)
                //
                saveCurrent();
            }

            // switch to the specified cache
            //
            selectCache(filename, false);
        }
    }


    // Merges a cache into the current map
    // (if it different than it)
    //
    @Override
    public final void mergeCache(String source) {
        //
        // if the filename is in the list of
        // missing caches, we don't merge
        //
        if ((source.length() > 0) &&
            !isNotFound(this, source))
        {
            // exclude cases when the
            // caller provides the current cache
            //
            if (!source.equals(currentFilename)) {
                // source must be non-null. Names marked not found and the current cache are
                // skipped. The loader's LOADED reply with MERGE_AND_DELETE is handled in the merge
                // branch of AudioCacheLoaderReceiver.
                Intent loadIntent = new Intent(
                        this,
                        AudioCacheLoader.class);
                loadIntent.putExtra("com.example.lovesongbollywoodoffline.extra.FILENAME", source);
                // This flag travels back in the loader's broadcasts. The receiver uses it to tell
                // merges from plain loads, which never touch loadingFilename.
                loadIntent.putExtra("com.example.lovesongbollywoodoffline.extra.MERGE_AND_DELETE", true);

                startService(loadIntent);
            }
        }
    }


    // Queries the directory of the current cache.
    //
    @Override
    public final String getCacheDirectory() {
        String cacheDirectory = "";
        if (currentMap != null) {
            cacheDirectory = currentMap.getCacheDirectory();
        }

        return cacheDirectory;
    }


    // Queries the file name of a cached file.
    //
    @Override
    public final String getFilePath(String filename) {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getFilePath(filename);
        }

        return path;
    }


    // Queries the local file name of a URL.
    // (the name of the file under the cache directory)
    //
    @Override
    public final String getLocalName(String filename) {
        String name = "";
        if (currentMap != null) {
            name = currentMap.getLocalName(filename);
        }

        return name;
    }


    // Cache status
    //
    @Override
    public final boolean isDownloaded(String key)
    {
        boolean downloaded = false;
        if (currentMap != null) {
            downloaded = currentMap.isAvailable(key);
        }

        return downloaded;
    }


    @Override
    public final boolean downloadIfNeeded(String filename)
    {
        // invoke the regular method
        //
        return download(filename,
                        false,
                        false,
                        null);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder that wraps this service as an AudioCacheApi.
        return new ServiceBinder<AudioCacheApi>(this);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. "audio_cache" must match the channel ID
        // given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String description = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    description,
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is kept quiet. It is hidden on the lock screen and uses no badge, lights
            // or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // create the cache map
        //
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    mapListener);
        }
        // The field initializer ran before itemListener existed, so status changes reach the
        // broadcasts and lastChangeTime only from this point. A null map, or the EMPTY sentinel,
        // is replaced by a fresh map of the default size.
        currentMap.statusListener = itemListener;

        // register to the file downloader broadcasted events
        //
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.lovesongbollywoodoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.example.lovesongbollywoodoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "com.example.lovesongbollywoodoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                    "com.example.lovesongbollywoodoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    "com.example.lovesongbollywoodoffline.FileDownloader.broadcast.ERROR");

            // An intent matches a filter only if the filter lists every category the intent
            // carries, and the downloader, saver, loader and updater broadcasts carry DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        filter);
            }
        }

        // register to the cache saver broadcasted events
        //
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.lovesongbollywoodoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                    "com.example.lovesongbollywoodoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                    "com.example.lovesongbollywoodoffline.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        filter);

                // A fresh instance starts with no save in progress, so the first save request is
                // not filtered out.
                savingFilename = "";
            }
        }

        // register to the cache loader broadcasted events
        //
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                    "com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                    "com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        filter);

                // A fresh instance starts with no load in progress, so the first load request is
                // not filtered out.
                loadingFilename = "";
            }
        }

        // register to the cache updater broadcasted events
        //
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.lovesongbollywoodoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                    "com.example.lovesongbollywoodoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                    "com.example.lovesongbollywoodoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        filter);
            }
        }
    }


    /**
     * Receivers are unregistered before currentMap is set to null, because their handlers use
     * currentMap without a null check. The save must also start before the map is dropped, because
     * startSaver ignores a null map.
     */
    @Override
    public void onDestroy() {
        // unregister from the downloader broadcasts
        //
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister from the saver broadcasts
        //
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // unregister from the loader broadcasts
        //
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // unregister from the updater broadcasts
        //
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save cache if it has been modified
        // since the last save
        //
        saveIfModified();
        // The maps stay in the static registry after this instance is gone. Detaching the
        // listeners keeps them from calling back into a destroyed service. selectCache reattaches
        // them when a map is picked again.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.cacheMapListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.cacheMapListener = null;
            }
        }
        currentMap = null;

        super.onDestroy();
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, for clients that bind again
        // later.
        return true;
    }


    // Starts processing the intent from UI
    //
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        // Every start intent must carry an action. Unknown actions fall through with no effect,
        // and START_NOT_STICKY below means a killed service is not restarted with a null intent.
        String action = intent.getAction();

        if (action.equals("com.example.lovesongbollywoodoffline.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.example.lovesongbollywoodoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FILENAME");

            // if no specific name is provided
            // used if already loaded
            //
            if ((filename == null) || (filename.length() == 0)) {
                // Without a name in the intent, the current cache is used. If none is selected
                // either, the empty name makes the save or load a no-op.
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.lovesongbollywoodoffline.extra.ONLY_IF_CHANGED", false);

            // if only changed files are to be saved
            // we enforce it
            //
            if (!onlyIfChanged || isModified()) {
                // With ONLY_IF_CHANGED absent or false, the save runs even when nothing changed.
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.lovesongbollywoodoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FILENAME");

            // if no specific name is provided
            // used if already loaded
            //
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            loadCache(filename);
        }
        else if (action.equals("com.example.lovesongbollywoodoffline.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.example.lovesongbollywoodoffline.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lovesongbollywoodoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY_INTENT");

            download(
                    key,
                    overwrite,
                    autoplay,
                    autoplayIntent);
        }
        else if (action.equals("com.example.lovesongbollywoodoffline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI");

            deleteCache(key);
        }

        // do not restart the service if it gets killed
        //
        return START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }


    // Notification builder
    // (created on first use)
    //
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is built once and reused, so progress updates change one shared builder.
            // Its channel ID must match the one created in onCreate. setOnlyAlertOnce keeps each
            // update from alerting again.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }

        return notificationBuilder;
    }


    // Broadcast signalling that a file was loaded
    //
    final void broadcastLoaded(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.example.lovesongbollywoodoffline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }


    // Broadcast signalling that a file was already in cache
    //
    private void broadcastAlreadyInCache(
            String from,
            String to)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.lovesongbollywoodoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", from);
        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.TO_PATH", to);

        broadcastManager.sendBroadcast(broadcast);
    }


    // Broadcast signalling that a file was downloaded
    //
    final void broadcastDownloaded(
            String from,
            String to) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.example.lovesongbollywoodoffline.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", from);
        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcast);
    }


    // Broadcast signalling that an entry was deleted
    //
    final void broadcastDeleted(
            String key,
            String path)
    {

        Intent broadcast = new Intent();
        broadcast.setAction("com.example.lovesongbollywoodoffline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", key);
        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcast);
    }


    // Broadcast signalling that a file was canceled
    // (while waiting in the queue or being processed)
    //
    final void broadcastCancelled(String filename)
    {

        Intent broadcast = new Intent();
        broadcast.setAction("com.example.lovesongbollywoodoffline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }


    // Broadcast signalling an error with a message
    //
    final void broadcastErrorMessage(String filename, String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.lovesongbollywoodoffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.FILE", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcast signalling an error
    //
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.lovesongbollywoodoffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is always "" here, so receivers cannot tie this error to a particular
        // file.
        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcast);
    }


    // File status notifications listener
    //
    private AudioCacheApi.CacheStatusListener itemListener =
            new AudioCacheApi.CacheStatusListener()
            {
                public void onStatusChanged(String key, CacheItem.Status state)
                {
                    // Every status change of an item in an attached map moves this stamp.
                    // isModified() compares it with lastSaveTime, and that comparison decides
                    // whether onDestroy and the end of the last download start a save.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastManager.sendBroadcast(
                            new Intent("com.example.lovesongbollywoodoffline.AudioCache.broadcast.STATUS_CHANGE")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.example.lovesongbollywoodoffline.extra.STATUS", state.name())
                                    .putExtra("com.example.lovesongbollywoodoffline.extra.FILE", key));
                    //
                    // notify the client listener
                    //
                    if (listener != null) {
                        listener.onStatusChanged(key, state);
                    }
                }
            };


    // Receives the cache loader's broadcasts
    //
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            // signal that a cache was loaded
            //
            if ("com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean merge;     // whether the load is a merge
                boolean deleted = false;

                String filename = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FILENAME");
                if ((filename != null) &&
                        (filename.length() > 0))
                {
                    // remember on how to dispose of the load
                    // (i.e. just load or merge+delete)
                    //
                    merge = intent.getBooleanExtra("com.example.lovesongbollywoodoffline.extra.MERGE_AND_DELETE", false);

                    // we are either loading a new or just merging
                    //
                    if (merge) {
                        // The current map is merged into the source map. The source map then
                        // becomes current and is registered under currentFilename, so the current
                        // name now resolves to the merged object. Afterwards the source file is
                        // deleted, marked not found and dropped from the registry, so it is not
                        // merged a second time.
                        if ((filename.length() > 0) &&
                                !filename.equals(currentFilename))
                        {
                            // if we have this map in cache
                            //
                            AudioCacheMap sourceMap = AudioCacheService.getCacheMap(filename);
                            if (sourceMap != null) {
                                sourceMap.cacheMapListener = mapListener;
                                sourceMap.statusListener = itemListener;

                                // if the map is different than the current
                                //
                                if (sourceMap != currentMap) {
                                    if (currentMap != null) {
                                        // merge with current
                                        //
                                        sourceMap.merge(currentMap);
                                    }
                                }

                                // then set it as the current
                                //
                                currentMap = sourceMap;

                                // register the current map under the current name
                                //
                                registerCacheMap(currentFilename, currentMap);

                                //delete the file at the given path
                                //
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                // The file is looked up in the app's private files directory.
                                // getFileStreamPath throws for a name that contains a path
                                // separator. The delete result is ignored, and the marker and the
                                // registry removal below happen either way.
                                if (file.exists()) {
                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onFileDeleted(boolean deleted) {}
                                            });
                                    deleteTask.execute(path);
                                }

                                // remember that the given cache was deleted
                                //
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                // remove the name from the map
                                if (filename.length() > 0) {
                                    if (AudioCacheService.cacheMaps != null) {
                                        AudioCacheService.cacheMaps.remove(filename);
                                    }
                                }

                                // Without a registered source map, deleted stays false, so nothing
                                // is broadcast and lastChangeTime stays unchanged.
                                deleted = true;
                            }
                        }

                        // if we deleted the source, send a notification
                        //
                        if (deleted) {
                            // notify that changes have been made during Map
                            // loading, even though strictly speaking they
                            // were made in the Loader and occurred to other Map objects.
                            //
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast as if the current changed
                            // (as it were in fact changed as a result of the merge)
                            //
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // set the cache as the current
                        //
                        selectCache(filename,
                                true);

                        // if coming from the queue, clear it
                        //
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // notify that changes have been made during Map
                        // loading, even though strictly speaking they
                        // were made in the Loader and occurred to other Map objects.
                        //
                        lastChangeTime = System.currentTimeMillis();

                        // broadcast as if the current changed
                        //
                        broadcastLoaded(filename);

                        // Clearing this allows the same name to be loaded again. The
                        // lastChangeTime stamp above makes the next saveIfModified write the
                        // loaded state.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // see what cache was cancelled
                // if it is to be loaded
                //
                String filename = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FILENAME");
                if ((filename != null) &&
                        filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // see what cache was not found
                // if it is to be loaded
                //
                String filename = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FILENAME");

                // recognize it based on the initial service input parameters
                //
                boolean merge = intent.getBooleanExtra("com.example.lovesongbollywoodoffline.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is remembered so mergeCache skips it from now on.
                // The method returns before the loadingFilename check because merges never set it.
                if (merge) {
                    markNotFound(
                            AudioCacheService.this,
                            filename);
                    return;
                }

                if ((filename != null) &&
                        filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.example.lovesongbollywoodoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // see what cache triggered the error
                // if it is the one to be loaded
                //
                String filename = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FILENAME");

                // recognize it based on the initial service input parameters
                //
                boolean merge = intent.getBooleanExtra("com.example.lovesongbollywoodoffline.extra.MERGE_AND_DELETE", false);
                // Merge errors are ignored here because only plain loads set loadingFilename.
                if (!merge) {
                    if ((filename != null) &&
                            filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }


    // Hook with which the map notifies the
    // (un)availability of a file,
    // as a result of downloads.
    //
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrent;

            // get the associated cache name
            //
            String filename = intent.getStringExtra(
                    "com.example.lovesongbollywoodoffline.extra.AUDIO_CACHE_FILENAME");

            // The downloader echoes the cache name that download() attached. A mismatch means the
            // download was requested for a different cache than the one selected now. Such events
            // are applied to currentMap only when it already holds the key.
            isCurrent = (filename != null) &&
                    filename.equals(currentFilename);

            // Downloading event.
            // If the entry is part of the current cache
            // mark it as downloading
            //
            if ("com.example.lovesongbollywoodoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI");
                if ((key != null) &&
                        (key.length() > 0))
                {
                    // for non-current cache
                    // verify the entry is present
                    //
                    if (isCurrent || currentMap.isCacheEntryPresent(key)) {
                        String localFile = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.TO_PATH");

                        currentMap.setStatus(
                                key,
                                CacheItem.Status.DOWNLOADING);
                        // A download started by another instance or cache becomes pending here, so
                        // the completion, cancel and error handlers can count it down.
                        addPendingDownload(key);

                        // resend the signal
                        //
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.lovesongbollywoodoffline.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI", key);
                        broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.TO_PATH", localFile);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            // Completion event
            // If the entry is part of the current cache,
            // mark it as available
            //
            if ("com.example.lovesongbollywoodoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI");
                if ((key != null) &&
                        (key.length() > 0))
                {
                    // for non-current cache
                    // verify the entry is present
                    //
                    if (isCurrent || currentMap.isCacheEntryPresent(key)) {
                        // The item is flagged available before its status turns DOWNLOADED, so
                        // listeners that react to the status already see the flag set.
                        String localFile = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.TO_PATH");

                        // mark as downloaded in the map
                        //
                        currentMap.setAvailable(
                                key,
                                true);
                        currentMap.setStatus(
                                key,
                                CacheItem.Status.DOWNLOADED);

                        // handle autoplay
                        //
                        boolean autoplay = intent.getBooleanExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY",
                                false);
                        // The autoplay intent is fired at most once here. A PendingIntent that was
                        // cancelled is ignored.
                        if (autoplay) {
                            // grab the autoplay intent
                            //
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException exc) {
                                    // do nothing
                                }
                            }
                        }

                        // only adjust the downloads counter if the
                        // download was marked as previously being processed
                        // (i.e. had an associated QUEUED or DOWNLOADING intent)
                        //
                        boolean adjustDownloads = false;
                        // This has to be decided before the key is removed from pendingDownloads
                        // below, because isPending() returns false once the key is gone and the
                        // counter would then never drop for this download.
                        if (isCurrent || isPending(key)) {
                            adjustDownloads = true;
                        }

                        // unmark the file
                        //
                        if (pendingDownloads != null) {
                            // The set is reset to null once empty, and isPending() and
                            // addPendingDownload() both treat null as an empty set.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // resend the signal
                        //
                        AudioCacheService.this.broadcastDownloaded(key, localFile);

                        // if we have an active notification
                        // update or replace it
                        //
                        if (adjustDownloads) {
                            // download() adds one per download started; the handlers decrement it.
                            // Clamping at 0 keeps it from going negative when more events arrive
                            // than calls were counted. The save is started while the service is
                            // still in the foreground, and only then is the notification removed.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // cancel notification
                                // and turn off the foreground service
                                //
                                saveIfModified();

                                stopForeground(true);
                            }
                        }
                    }

                    // let the updater know
                    //
                    if (!isCurrent) {
                        // For a cache that is not selected, the updater records the download in
                        // that cache's file. All of the downloader's extras, including autoplay,
                        // are passed along, with the cache name, key and path restated under the
                        // updater's extra names.
                        String localFile = intent.getStringExtra(
                                "com.example.lovesongbollywoodoffline.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty() &&
                                (key != null) && !key.isEmpty() &&
                                (localFile != null) && !localFile.isEmpty())
                        {
                            // The update needs all three values, so a missing cache name, key or
                            // local path means no update is sent.
                            Intent updateIntent = new Intent(
                                    "com.example.lovesongbollywoodoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // This sets the cache name again after putExtras, so the value used is
                            // the one read at the top of this handler.
                            updateIntent.putExtra("com.example.lovesongbollywoodoffline.extra.AUDIO_CACHE_FILENAME", filename);

                            updateIntent.putExtra("com.example.lovesongbollywoodoffline.extra.KEY", key);
                            updateIntent.putExtra("com.example.lovesongbollywoodoffline.extra.PATH", localFile);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress event
            //
            else if ("com.example.lovesongbollywoodoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI");
                if ((key != null) &&
                        (key.length() > 0))
                {
                    // for non-current cache
                    // verify the entry is present
                    //
                    if (isCurrent || currentMap.isCacheEntryPresent(key)) {
                        // get progress bytes and total bytes
                        //
                        final long progress = intent.getLongExtra(
                                "com.example.lovesongbollywoodoffline.extra.PROGRESS_BYTES", 0);
                        // Missing byte counts default to 0. The int casts below keep exact values
                        // only up to 2,147,483,647 bytes.
                        final long total = intent.getLongExtra(
                                "com.example.lovesongbollywoodoffline.extra.TOTAL_BYTES", 0);

                        // get the file name
                        //
                        String localName = "";
                        String localFile = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.TO_PATH");
                        if (localFile != null) {
                            localName = localFile;
                            // Only the last path segment is shown. For example "/data/x/song.mp3"
                            // gives "song.mp3", and a path without a '/' or '\\' is shown whole.
                            int lastSeparator = localFile.lastIndexOf('/');

                            if (lastSeparator < 0) {
                                lastSeparator = localFile.lastIndexOf('\\');
                            }

                            if (lastSeparator >= 0) {
                                localName = localName.substring(lastSeparator + 1);
                            }
                        }

                        // notify the progress change
                        //
                        Notification notification = getNotificationBuilder()
                                .setContentText(localName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // This uses the same ID as startForeground, so the foreground notification
                        // is updated in place and no second one appears.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            // Cancel event
            //
            else if ("com.example.lovesongbollywoodoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI");
                if ((key != null) &&
                        (key.length() > 0))
                {
                    // for non-current cache
                    // verify the entry is present
                    //
                    if (isCurrent || currentMap.isCacheEntryPresent(key)) {
                        // A cancel from the downloader leaves the item in CANCELLED. The counting
                        // then follows the same rules as for a completed download.
                        currentMap.setStatus(
                                key,
                                CacheItem.Status.CANCELLED);

                        // only adjust the downloads counter if we have an active
                        // associated notification (i.e. notification that we are processing
                        // the download) via the general pending downloads mechanism
                        // (check if we have an active notification
                        // for the given entry, that being tracked under the general mechanism)
                        //
                        boolean adjustDownloads = false;
                        if (isCurrent || isPending(key)) {
                            adjustDownloads = true;
                        }

                        // unmark the file
                        //
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // if we have an active notification
                        // update or replace it
                        //
                        if (adjustDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // cancel notification
                                // and turn off the foreground service
                                //
                                saveIfModified();

                                stopForeground(true);
                            }
                        }
                    }

                }
            }
            // Error event
            //
            else if ("com.example.lovesongbollywoodoffline.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FROM_URI");
                if ((key != null) &&
                        (key.length() > 0))
                {
                    // for non-current cache
                    // verify the entry is present
                    //
                    if (isCurrent || currentMap.isCacheEntryPresent(key)) {
                        // mark it with an error flag
                        //
                        currentMap.setStatus(
                                key,
                                CacheItem.Status.ERROR);

                        // When the downloader sends no message, or an empty one, broadcastError()
                        // is sent instead, and its FILE extra is "".
                        String message = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.ERROR_MESSAGE");

                        if ((message != null) &&
                                (message.length() > 0))
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.lovesongbollywoodoffline.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.example.lovesongbollywoodoffline.extra.FILE", key);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }

                        // only adjust the downloads counter if we have an active
                        // associated notification (i.e. notification that we are processing
                        // the download) via the general pending downloads mechanism
                        // (check if we have an active notification
                        // for the given entry, that being tracked under the general mechanism)
                        //
                        boolean adjustDownloads = false;
                        if (isCurrent || isPending(key)) {
                            adjustDownloads = true;
                        }

                        // unmark the file
                        //
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // if we have an active notification
                        // update or replace it
                        //
                        if (adjustDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // cancel notification
                                // and turn off the foreground service
                                //
                                saveIfModified();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    // Saves' hook intended to notify the
    // successful completion of saving the cache.
    //
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lovesongbollywoodoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // get the file name as the saver sees it
                //
                String filename = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FILENAME");

                // SAVED, CANCELLED and ERROR broadcasts for any name other than the one being
                // saved are ignored, so a stale save never moves lastSaveTime.
                if ((filename != null) &&
                    filename.equals(savingFilename))
                {
                    // remember when the last save started,
                    // such that we can avoid unnecessary saves
                    // when cache data wasn't modified since.
                    //
                    lastSaveTime = savingTime;

                    // resend the signal
                    //
                    broadcastManager.sendBroadcast(
                            new Intent("com.example.lovesongbollywoodoffline.AudioCache.broadcast.SAVED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.example.lovesongbollywoodoffline.extra.FILENAME", filename));

                    // signal we completed saving
                    //
                    savingFilename = "";

                    // if we have a queued operation
                    // invoke it now
                    //
                    if ((queuedFilename != null) &&
                        (queuedFilename.length() > 0))
                    {
                        loadCache(queuedFilename);

                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.lovesongbollywoodoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // see what cache was cancelled
                // if it is the one waiting to be saved
                //
                String filename = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FILENAME");
                if ((filename != null) &&
                    filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    // if we have a queued operation
                    // invoke it now
                    //
                    if ((queuedFilename != null) &&
                            (queuedFilename.length() > 0))
                    {
                        loadCache(queuedFilename);

                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.lovesongbollywoodoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // see what cache triggered the error
                // if it is the one waiting to be saved
                //
                String filename = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.FILENAME");
                if ((filename != null) &&
                    filename.equals(savingFilename))
                {
                    broadcastError();

                    savingFilename = "";

                    // if we have a queued operation
                    // invoke it now
                    //
                    if ((queuedFilename != null) &&
                            (queuedFilename.length() > 0))
                    {
                        loadCache(queuedFilename);

                        queuedFilename = "";
                    }
                }
            }
        }
    }


    // Receives the cache updater's broadcasts
    //
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // update finished ok
            //
            if ("com.example.lovesongbollywoodoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // see what key was updated and the local path
                //
                String key = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.KEY");
                if ((key != null) &&
                        (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.PATH");

                    // handle autoplay
                    //
                    boolean autoplay = intent.getBooleanExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        // grab the autoplay intent
                        //
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lovesongbollywoodoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException exc) {
                                // do nothing
                            }
                        }
                    }

                    // only adjust the downloads counter if the
                    // download was marked as previously being processed
                    // (i.e. had an associated QUEUED or DOWNLOADING intent)
                    //
                    boolean adjustDownloads = false;
                    // Updater results count down only downloads this instance still has as
                    // pending. Results it never tracked leave activeDownloads unchanged.
                    if (isPending(key)) {
                        adjustDownloads = true;
                    }

                    // unmark the file
                    //
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    // if we have an active notification
                    // update or replace it
                    //
                    if (adjustDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // cancel notification
                            // and turn off the foreground service
                            //
                            saveIfModified();

                            stopForeground(true);
                        }
                    }
                }


            }
            else if ("com.example.lovesongbollywoodoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // see what key was cancelled
                //
                String key = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.KEY");
                if ((key != null) &&
                        (key.length() > 0)) {
                    // A cancel or error from the updater only releases the pending entry and its
                    // share of the counter. No status is changed and no broadcast is sent for it.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // cancel notification
                            // and turn off the foreground service
                            //
                            saveIfModified();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.lovesongbollywoodoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // see what key triggered the error
                //
                String key = intent.getStringExtra("com.example.lovesongbollywoodoffline.extra.KEY");
                if ((key != null) &&
                        (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // cancel notification
                            // and turn off the foreground service
                            //
                            saveIfModified();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


}
