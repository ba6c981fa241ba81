/*
 * Keeps the current audio cache map and starts downloads into it, handing the work of saving,
 * loading, updating and downloading to separate services whose replies come back as local
 * broadcasts to four inner receivers. Requests arrive either as onStartCommand actions or as
 * AudioCacheApi calls on a bound instance, and both paths edit currentCache. Each status change on
 * that map is rebroadcast and stamps lastChangeTime, so hasChangedSinceSave can decide when a save
 * is due. savingFilename and loadingFilename name the one save and the one load in flight, so
 * repeats are ignored and replies for other files are dropped. Active downloads are counted for
 * the foreground notification, and the map is saved when the count falls to zero.
 */
package com.galretec.mohamad;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item queries and edits go to currentCache, and each answers with a neutral value (an empty item,
 * false or "") when no map is set, as after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /** Maps cache file names to their cache maps. */
    private static Map<String, AudioCacheMap> cacheMaps;


    /**
     * Every AudioCacheMap this class creates gets this capacity: in the field initializer, in
     * onCreate and in setCurrentFile.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs of downloads still awaiting a reply, or null when there are none; removePending drops
     * the set once it is empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by showForegroundNotification and lowered by finishDownload; when it reaches zero the
     * map is saved and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Stamped by statusNotifier, by loads and by merges; compared with lastSaveTime in
     * hasChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file being saved.
     */
    private long lastSaveTime;
    /**
     * Name of the file the loader is working on, or "" when none; replies for any other name are
     * ignored.
     */
    private String loadingFilename;
    /**
     * Name of the file the saver is working on, or "" when none; a second save of the same name is
     * ignored until a reply clears it.
     */
    private String savingFilename;
    /**
     * File to load once the pending save ends; the saver receiver loads it on each of its outcomes
     * and then clears it.
     */
    private String queuedFilename = "";
    /** Current cache file name. */
    String currentFilename = "";
    /**
     * Optional external listener; statusNotifier calls it after the local broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused by every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    android.support.v4.content.LocalBroadcastManager localBroadcaster;

    /** Broadcasts the result of deleting a cached file. */
    private AudioCacheMap.DeleteListener evictionListener = (name, path, success) -> {
        // Set as the delete listener on every map this service creates or adopts; a failure is
        // rebroadcast as an error that includes the path in a localized message.
        if (success)
            notifyDeleted(name, path);
        else
            notifyErrorMessage(name, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * Created at construction, before onCreate runs; onCreate keeps it unless it is null or the
     * shared EMPTY_MAP.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), evictionListener);

    /** Notifies local broadcast receivers about changes in cache item status. */
    private AudioCacheApi.StatusListener statusNotifier =
            (filename, status) -> {

                // Because the map reports each status change here, any change makes
                // hasChangedSinceSave true until the next successful save.
                lastChangeTime = System.currentTimeMillis();

                // Notify local broadcast receivers
                Intent broadcast = new Intent();
                // Receivers get the status as the enum constant's name, so they can turn it back
                // with CacheItem.Status.valueOf.
                broadcast.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.player.extra.STATUS", status.name());
                broadcast.putExtra("com.example.player.extra.FILE", filename);
                localBroadcaster.sendBroadcast(broadcast);

                // Notify the status listener, if any
                AudioCacheApi.StatusListener statusListener = this.statusListener;
                // The listener is read through the local copy taken above, so the check and the
                // call see the same value even if setStatusListener runs in between.
                if (statusListener != null) {
                    statusListener.onStatusChanged(filename, status);
                }
            };

    /**
     * Sets up the channel and the receivers; each receiver is registered only while its field is
     * null, and onDestroy nulls the field after unregistering, so the two stay paired.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast this service sends or receives goes through this in-process broadcaster.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);

        // Notification channel
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26; the id "audio_cache" must match the
            // one used in getNotificationBuilder.
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Keeps writes from this service out of the shared EMPTY_MAP placeholder.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
            currentCache = new AudioCacheMap(
                    getDefaultCapacity(), evictionListener);
        }
        // Attaching the notifier is what makes changes on this map show up as STATUS_CHANGE
        // broadcasts and as a change time for saving.
        currentCache.statusListener = statusNotifier;

        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, broadcastFilter);
        }

        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, broadcastFilter);
            // Starting from "" means no save counts as in flight, so the first startSaver call is
            // not ignored.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, broadcastFilter);
            // Likewise, no load counts as in flight at start.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, broadcastFilter);
        }
    }

    /**
     * Unregisters the receivers, starts a final save and detaches the map.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is cleared below, since startSaver ignores a null map; the
        // saver's reply can no longer reach this instance because its receiver is already
        // unregistered.
        saveIfChanged();

        // The map may still be held in the static cacheMaps, so its listeners are removed to stop
        // it calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The action selects one of six commands; START only makes sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.example.player.AudioCache.action.START")) {

            // Nothing to do.

        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {

            // When FILENAME is missing or empty, the current file is used if it is set; otherwise
            // the empty name makes startSaver do nothing.
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves whether or not
            // anything changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }

        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // loadCache ignores an empty name and a file that is already being loaded.
            loadCache(filename);

        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {

            String key = intent.getStringExtra("com.example.player.extra.KEY");
            // SIZE defaults to 0, and STATUS must be the exact name of a CacheItem.Status constant
            // for valueOf to accept it.
            int size = intent.getIntExtra("com.example.player.extra.SIZE", 0);
            String status = intent.getStringExtra("com.example.player.extra.STATUS");
            setItemSizeAndStatus(key, size, CacheItem.Status.valueOf(status));

        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            // The OVERWRITE extra becomes forceRedownload and AUTOPLAY becomes startPlayback.
            startDownload(fromUri, overwrite, autoPlay, pendingIntent);

        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // With START_NOT_STICKY the platform does not recreate the service just to redeliver
        // commands after it is killed.
        return START_NOT_STICKY;
    }

    /** Receives broadcast messages from {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only a reply naming savingFilename is acted on. Each of the three outcomes clears
         * savingFilename and then loads queuedFilename if one is set, so a queued load starts only
         * after the save has ended.
         */
        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Saved
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Only a successful save moves lastSaveTime, so after a cancel or an error
                    // hasChangedSinceSave stays true and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    // Rebroadcast locally
                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra("com.example.player.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(savedBroadcast);

                    // Cleared before the queued load so that a new save of the same file is not
                    // ignored.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // Cancelled
            else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    notifyCancelled(filename);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // Error
            else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    notifyError();

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /** Receives broadcast messages from {@link AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Loaded
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A merge reply names a temporary file whose map is merged into the current one. A
                // plain reply is applied only while its file is still the one being loaded, and
                // then makes it the current one.
                if (filename != null && filename.length() > 0) {

                    // Merge and delete a temporary file
                    if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {

                        // mergeCache returns false when no map is held under the name or the name
                        // is the current file, and in that case nothing is broadcast.
                        if (mergeCache(filename)) {
                            // A merge changes the current map, so it is stamped to make the next
                            // saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }

                        // Just load a file
                    } else if (filename.equals(loadingFilename)) {

                        // Set as current
                        setCurrentFile(filename, true);

                        // Clears the queue entry so the saver receiver does not load the same file
                        // a second time.
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        // A newly adopted map counts as a change, so it will be saved under its
                        // name.
                        lastChangeTime = System.currentTimeMillis();

                        // Notify about it
                        notifyLoaded(filename);

                        // Cleared last, after the LOADED broadcast, which makes the next load of
                        // this file start afresh.
                        loadingFilename = "";
                    }
                }
            }

            // Cancelled
            else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A cancel is reported only for the file being loaded; cancels for merge files are
                // dropped.
                if (filename != null && filename.equals(loadingFilename)) {

                    notifyCancelled(filename);

                    loadingFilename = "";
                }
            }

            // File not found
            else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // For a merge request the missing temporary file is only recorded in preferences:
                // nothing is broadcast and loadingFilename is left alone.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);

                // This file is being loaded, but it doesn't exist yet
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // A missing file that is being loaded directly ends the load with a generic
                    // error.
                    notifyError();
                    loadingFilename = "";
                }
            }

            // Error
            else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Errors on merge requests are dropped; only an error for the file being loaded is
                // broadcast.
                if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {

                    if (filename != null && filename.equals(loadingFilename)) {

                        notifyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /** Receives broadcast messages from {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Every downloader reply is handled only when it was started for the current cache file or
         * the current map reports the URI as ready; otherwise only a DOWNLOADED reply is passed on
         * to the updater.
         */
        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // startDownload puts currentFilename into AUDIO_CACHE_FILENAME, so this is false for
            // replies to downloads started before a switch to another file.
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            // Downloading
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentFile
                            || currentCache.isReady(fromUri)) {

                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // The DOWNLOADING status reaches listeners through statusNotifier; the
                        // local DOWNLOADING rebroadcast below adds the target path.
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // startDownload has usually tracked this URI already, and adding it again
                        // to the set changes nothing.
                        trackPending(fromUri);

                        // Rebroadcast locally
                        Intent downloadingBroadcast = new Intent();
                        downloadingBroadcast.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                        downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingBroadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
                        downloadingBroadcast.putExtra("com.example.player.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(downloadingBroadcast);
                    }
                }
            }

            // Downloaded
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentFile
                            || currentCache.isReady(fromUri)) {

                        String filePath = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        // Pinning marks the downloaded file as one to keep.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The playback intent is sent only when the reply carries AUTOPLAY; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Must be read before removePending below, which would make isPending
                        // false; it limits finishDownload to downloads this service is tracking.
                        boolean downloadsTracked = isCurrentFile || isPending(fromUri);

                        removePending(fromUri);

                        // Rebroadcast locally
                        notifyDownloaded(fromUri, filePath);

                        if (downloadsTracked) {
                            finishDownload();
                        }
                    }

                    // Downloads for another cache file go to the updater
                    if (!isCurrentFile) {
                        // A download for another cache file is handed on to the updater, even
                        // after the current map was updated above.
                        String filePath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // The updater's reply comes back through AudioCacheUpdaterReceiver, which
                        // then ends the download if it is still pending.
                        forwardToUpdater(audioCacheFilename, fromUri, filePath, intent);
                    }
                }

                // Progress
            } else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile
                            || currentCache.isReady(fromUri)) {

                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        String filename = "";
                        if (filePath != null) {
                            // The text shows only the last path segment: for
                            // "/data/cache/song.mp3" it shows "song.mp3".
                            filename = getFileName(filePath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as the foreground notification, so progress updates
                        // replace it rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            // Cancelled
            } else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile
                            || currentCache.isReady(fromUri)) {

                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Read before the removal inside the if; both the removal and
                        // finishDownload are skipped for downloads this service is not tracking.
                        boolean downloadsTracked = isCurrentFile || isPending(fromUri);

                        if (downloadsTracked) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }

            // Error
            } else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile
                        || currentCache.isReady(fromUri)) {

                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A nonempty downloader message is rebroadcast as it stands, with no FILE
                        // extra; without one, the generic error is sent.
                        String message = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
                            localBroadcaster.sendBroadcast(errorBroadcast);
                        } else {
                            notifyError();
                        }

                        // Same tracking rule as for a cancel: a download counts as finished only
                        // if this service is tracking it.
                        boolean downloadsTracked = isCurrentFile || isPending(fromUri);

                        if (downloadsTracked) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /** Merges the cache map held for the given file into the current cache map,
     * deletes that file and marks it as not found.
     * <p>
     * Returns true if a cache map was held for the file, false otherwise.
     */
    private boolean mergeCache(String filename) {

        // A name that is empty or equal to currentFilename is refused, so the current file is
        // never merged into itself or deleted.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

            // Load the cache map
            AudioCacheMap partialCache = getCacheMap(filename);

            if (partialCache != null) {

                // Merge with the current (main) cache map
                partialCache.deleteListener = evictionListener;
                partialCache.statusListener = statusNotifier;

                // partialCache is given the current map through mergeFrom and then takes its
                // place; it is stored under currentFilename, not under the temporary name.
                if (partialCache != currentCache && currentCache != null) {
                    partialCache.mergeFrom(currentCache);
                }
                currentCache = partialCache;
                putCacheMap(currentFilename, currentCache);

                // Delete this cache file
                File file = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The file is deleted in a background task whose result is not used.
                    new FileDeleteTask(result -> {
                        // Nothing to do when the deletion finishes
                    }).execute(path);
                }
                markNotFound(this, filename);
                // The temporary name is dropped from cacheMaps; the merged map stays reachable
                // under currentFilename.
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /** Saves the current cache map if it has changed since the last save. */
    private void saveIfChanged() {
        // Saves the current map under currentFilename; startSaver ignores the request when that
        // name is empty or is already being saved.
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Sent instead of a download when a file recorded on disk still exists.
     */
    private void notifyAlreadyCached(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.player.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(broadcast);
    }


    /**
     * Hands the map to AudioCacheSaver through the static cacheMaps, because the intent carries
     * only the file name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        // Ignore if this file is being saved
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFilename)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Must run before the saver starts, so the saver can find the map under this name.
            putCacheMap(filename, cache);
            intent.putExtra("com.example.player.extra.FILENAME", filename);
            // Set before the start; a request for a different file replaces it, and a reply for
            // the earlier file is then ignored.
            savingFilename = filename;
            // The platform expects a service started this way to call startForeground soon after
            // it starts.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /** Forwards a downloaded item to {@link AudioCacheUpdater}. */
    private void forwardToUpdater(String filename, String fromUri, String path, Intent intent) {

        // All three values must be nonempty, or nothing is forwarded.
        if (filename != null && filename.length() > 0 &&
                fromUri != null && fromUri.length() > 0 &&
                path != null && path.length() > 0) {

            Intent updaterIntent = new Intent(
                    "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null) {
                // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first,
                // so the three puts below replace any copied extras with the same names.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.example.player.extra.KEY", fromUri);
            updaterIntent.putExtra("com.example.player.extra.PATH", path);
            android.support.v4.content.ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /** Retains the cache map for a given file; a null map removes it. */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // An empty or null name is ignored; ConcurrentHashMap accepts no null keys or values,
        // hence a null map means removal.
        if (filename != null && filename.length() > 0) {
            // Created on first use; until then getCacheMap returns null for every name.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Null when the name is empty, when no map was ever stored, or when none is held under
        // that name.
        return filename != null && filename.length() > 0 && cacheMaps != null? cacheMaps.get(filename) : null;
    }

    /** Saves information about nonexistent files to preferences. */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key joins a prefix with the name: "a.cache" becomes "notfound_a.cache";
                    // apply writes the change in the background.
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasChangedSinceSave() {
        // For example, with a change at 1000 and the last save at 900 this returns true; after a
        // SAVED reply stamped at 1200 it returns false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once and reused, so the text and progress set for one download stay on it until
        // the next call replaces them.
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /** Checks {@link #pendingDownloads} to see if the given URI is there. */
    final boolean isPending(String fromUri) {

        // False when nothing is pending or the URI is null.
        return
                pendingDownloads != null &&
                        fromUri != null &&
                        pendingDownloads.contains(fromUri);
    }

    /** Removes download item from {@link #pendingDownloads}. */
    private void removePending(String fromUri) {

        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // Dropping the emptied set keeps the rule that null means no pending downloads;
            // trackPending creates it again.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /** Extracts file name from URI or path. */
    private static String getFileName(String uriOrPath) {

        // A null input gives "", and a name with no slash is returned whole.
        String fileName = uriOrPath != null ? uriOrPath : "";
        int slashIndex = uriOrPath != null? uriOrPath.lastIndexOf('/') : -1;
        // Backslashes are checked only when there is no forward slash: "C:\music\a.mp3" gives
        // "a.mp3".
        if (slashIndex < 0)
            slashIndex = uriOrPath != null? uriOrPath.lastIndexOf('\\') : -1;
        if (slashIndex >= 0)
            fileName = uriOrPath.substring(slashIndex + 1);

        return fileName;
    }


    private void showForegroundNotification(Notification notification) {

        // Each call counts one more download and posts the notification again under the single
        // foreground id.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void finishDownload() {

        // The count is clamped at zero: a finish with none counted goes to -1 and is reset to 0.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // Save the cache
            saveIfChanged();

            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    private void trackPending(String fromUri) {

        // Created on the first download and released by removePending once it is empty.
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /** @see AudioCacheSaver */
    final void saveCache(String filename) {
        // The name may differ from currentFilename, as with a SAVE_CACHE command naming another
        // file; the current map is then also held under that name.
        startSaver(filename, this.currentCache);
    }

    @Override
    final public void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }

    @Override
    final public void setItemSize(String key, int size) {
        // The setters do nothing while no map is set.
        if (currentCache != null)
            currentCache.setSize(key, size);
    }

    final public void setItemSizeAndStatus(
            String key, int size, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setSizeAndStatus(key, size, status);
    }

    @Override
    final public void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    @Override
    final public void setItemPinned(String key, boolean pinned) {
        if (currentCache != null)
            currentCache.setPinned(key, pinned);
    }

    @Override
    final public boolean deleteCache(String fromUri) {

        // Only if connected to the network and the file is in the local cache
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && NetworkUtils.isNetworkAvailable() && currentCache.isOnDisk(fromUri)) {
            String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {

                if (new File(path).exists()) { // Delete the file

                    // On success the item is unpinned and set back to READY before the DELETED
                    // broadcast; a failure is reported with the path.
                    new FileDeleteTask(result -> {
                        if (result) {
                            currentCache.setPinned(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                            notifyDeleted(fromUri, path);
                        } else {
                            notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else { // Mark as not on disk
                    // The file is already gone, so only the item state is reset and no broadcast
                    // is sent.
                    currentCache.setPinned(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // Also returned when no file path is recorded for the URI.
            return true;
        }
        return false;
    }

    @Override
    final public boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    @Override
    final public boolean startDownload(
            String fromUri, boolean forceRedownload, boolean startPlayback, PendingIntent playbackIntent) {

        // Do nothing if already pending
        if (isPending(fromUri))
            return true;

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {

            // Consult local cache unless a redownload is forced
            if (!forceRedownload && currentCache.isOnDisk(fromUri)) {

                // Path where the file is stored if it has been already downloaded
                String path = currentCache.getFilePath(fromUri);
                if (new File(path).exists()) {

                    currentCache.setStatus(fromUri, CacheItem.Status.READY);

                    notifyAlreadyCached(fromUri, path);
                    return true;
                }
            }

            // Without network the call returns false and no state is changed.
            if (NetworkUtils.isNetworkAvailable()) {
                // Issue foreground notification for progress bar; the downloader's reply ends it
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Make sure that cache directory exists
                new File(currentCache.getDirectory()).mkdirs();

                // The temporary path is recorded in the map; TO_PATH below is the final file path,
                // not this temporary one.
                String tempPath = currentCache.createTempPath(fromUri);
                currentCache.setTempPath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.player.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.player.extra.AUTOPLAY", startPlayback);
                // Lets the downloader receiver tell whether a reply still belongs to the current
                // map after a switch to another file.
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);

                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.example.player.extra.TIMESTAMP", timestamp);

                if (playbackIntent != null)
                    intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", playbackIntent);

                intent.putExtra("com.example.player.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable for this download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);

                // Tracked after the downloader is started, so the receiver can match its replies.
                trackPending(fromUri);

                return true;
            }
        }

        return false;
    }

    public final CacheItem getItem(String key) {

        // Without a map an empty item is returned instead of null.
        if (currentCache != null)
            return currentCache.getItem(key);

        return CacheItem.empty();
    }

    public final boolean isReady(String key) {

        if (currentCache != null)
            return currentCache.isReady(key);

        return false;
    }

    @Override
    public final boolean isOnDisk(String filename) {

        if(currentCache != null)
            return currentCache.isOnDisk(filename);

        return false;
    }

    @Override
    public final String getFilePath(String filename) {

        if(currentCache != null)
            return currentCache.getFilePath(filename);

        return "";
    }

    @Override
    public final String getTempPath(String filename) {

        if(currentCache != null)
            return currentCache.getTempPath(filename);

        return "";
    }

    /** Returns the current media cache directory path. */
    @Override
    final public String getCurrentPath() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * When no map is held for the name, a fresh one is held under it and loading starts; the
     * loader's LOADED reply calls this again and adopts the map then held. A held map gets this
     * service's listeners and, if loadOld is set, is passed the previous current map through
     * mergeFrom.
     */
    final void setCurrentFile(String filename, boolean loadOld) {

        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {

            currentCache = new AudioCacheMap(
                    getDefaultCapacity(), evictionListener);
            currentCache.statusListener = statusNotifier;

            // Hold new cache map in the cache maps map
            putCacheMap(filename, currentCache);

            // Load the data file
            loadCache(filename);

        } else {

            cacheMap.deleteListener = evictionListener;
            cacheMap.statusListener = statusNotifier;

            // Merge the previous cache with the new one
            if (loadOld && currentCache != null && cacheMap != currentCache) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }

        // Set in both branches, so later saves and downloads use the new name even while its load
        // is still running.
        currentFilename = filename;
    }

    /** @see AudioCacheLoader */
    final void loadCache(String filename) {

        // Ignore if this file is being loaded
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)){

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.player.extra.FILENAME", filename);
            // Set before starting the loader, so its reply can be matched.
            loadingFilename = filename;
            startService(intent);

            // A direct load also satisfies a queued one for the same file.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Sent for direct loads and merges alike, with the name the loader used.
     */
    final void notifyLoaded(String filename) {
        // Rebroadcast locally
        Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction("com.example.player.AudioCache.broadcast.LOADED");
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedBroadcast.putExtra("com.example.player.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(loadedBroadcast);
    }

    final void notifyDownloaded(String fromUri, String toPath) {
        // Rebroadcast locally
        Intent downloadedBroadcast = new Intent();
        downloadedBroadcast.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedBroadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
        downloadedBroadcast.putExtra("com.example.player.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(downloadedBroadcast);
    }

    /**
     * Used by the eviction listener and by deleteCache once a file is gone.
     */
    final void notifyDeleted(String fromUri, String toPath) {
        // Rebroadcast locally
        Intent deletedBroadcast = new Intent();
        deletedBroadcast.setAction("com.example.player.AudioCache.broadcast.DELETED");
        deletedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        deletedBroadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
        deletedBroadcast.putExtra("com.example.player.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(deletedBroadcast);
    }

    /**
     * Shared by saves and loads; the receiver cannot tell which one was cancelled.
     */
    final void notifyCancelled(String filename) {

        // Rebroadcast locally
        Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledBroadcast.putExtra("com.example.player.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(cancelledBroadcast);
    }

    /**
     * Carries an empty FILE extra and no message, unlike notifyErrorMessage.
     */
    final void notifyError() {

        // Rebroadcast error locally
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.example.player.extra.FILE", "");
        localBroadcaster.sendBroadcast(errorBroadcast);
    }

    final void notifyErrorMessage(String fileName, String errorMessage) {

        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        errorBroadcast.putExtra("com.example.player.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(errorBroadcast);
    }

    /**
     * Handles the updater's replies for downloads forwarded by forwardToUpdater, matched by the
     * KEY extra. SAVED sends any autoplay intent and broadcasts DOWNLOADED in every case, while a
     * cancel or error only ends tracking. finishDownload runs only for URIs still pending, so the
     * count is not lowered for downloads the downloader receiver already finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Saved
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    String filePath = intent.getStringExtra("com.example.player.extra.PATH");

                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // The URI is removed before the broadcast and the count is lowered last, which
                    // may trigger the final save.
                    if (isPending(fromUri)) {

                        removePending(fromUri);

                        // Rebroadcast locally
                        notifyDownloaded(fromUri, filePath);

                        finishDownload();

                    } else {

                        // Rebroadcast locally
                        notifyDownloaded(fromUri, filePath);
                    }
                }
            }

            // Cancelled
            else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel produces no broadcast; it only ends tracking of a pending URI.
                    if (isPending(fromUri)) {

                        removePending(fromUri);

                        finishDownload();
                    }
                }
            }

            // Error
            else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Errors are also silent here and only end tracking.
                    if (isPending(fromUri)) {

                        removePending(fromUri);

                        finishDownload();
                    }
                }
            }
        }
    }
}
