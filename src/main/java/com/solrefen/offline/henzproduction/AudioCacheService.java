/*
 * Keeps a process-wide registry of audio cache maps keyed by cache file name and works on the one
 * that is currently selected. It starts downloads, deletions, loads and saves by sending intents
 * to helper services. Four inner receivers handle the local broadcasts those helpers send back:
 * they update item status, the set and counter of pending downloads, and the foreground progress
 * notification. Results go back out as local broadcasts, using the action and extra constants at
 * the end of the class. loadingFile and savingFile each allow one load or save at a time, and a
 * non-empty nextFile is loaded once a save ends. A change time compared with a save time decides
 * whether a save is needed when downloads drain and when the service is destroyed.
 */
package com.solrefen.offline.henzproduction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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

/**
 * An {@link android.app.Service} that manages a cache of audio files.
 * Status of individual files in the cache and download progress information
 * can be obtained from this service. It starts {@link AudioCacheLoader} for loading
 * a cache from a file, {@link AudioCacheSaver} for saving the cache to a file,
 * {@link FileDownloader} for downloading the files that the cache maps to uri
 * addresses and {@link AudioCacheUpdater} for updating caches of files that are
 * not currently selected.
 */
public class AudioCacheService extends Service implements CacheListener {

    // caches associated with their file names
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the cache file whose map is held in cacheMap. It stays empty until the first
     * selection, and selectFile treats an empty value as "nothing to save yet".
     */
    private String currentFile = "";
    /**
     * Name of the load in flight. loadFile refuses a second request for the same name, and the
     * loader receiver resets it to empty after a LOADED for the current file, or after CANCELLED,
     * FILE_NOT_FOUND or a non-merge ERROR. onCreate sets it to empty.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * A file waiting to be loaded. After a save ends with SAVED, CANCELLED or ERROR, a non-empty
     * value is passed to loadFile and then cleared. loadFile also clears it when it starts that
     * same name directly.
     */
    private String nextFile = "";

    /**
     * Wall-clock millis of the last save the saver confirmed. Together with lastChangeTime it
     * drives isCacheChanged. Example: a change at 1000 and a confirmed save at 1200 mean nothing
     * is pending; a further change at 1500 makes a save pending again.
     */
    private long lastSaveTime;
    /**
     * Stamped by every item status change, every cached-flag change and every completed merge, so
     * each of these makes the cache count as changed.
     */
    private long lastChangeTime;

    /**
     * Fetched in onCreate. It posts the progress notification and, on O and later, creates the
     * download channel.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download this service started or saw as DOWNLOADING and that have not finished
     * yet. The field is reset to null whenever the set empties, and isPendingDownload treats null
     * as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by downloadItem that have not finished. Finish handlers
     * decrement it and clamp it at 0. Reaching 0 saves the cache if it changed and removes the
     * foreground notification. Unlike pendingDownloads, a DOWNLOADING broadcast never raises it.
     */
    private int pendingCount;

    /**
     * Each receiver is non-null only between its registration in onCreate and its unregistration
     * in onDestroy. The null checks in onCreate stop a receiver from being registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Local channel used in both directions: helper services report through it, and this service
     * sends its own actions through it. It is assigned in onCreate and used by every broadcast
     * helper, so no broadcast can be sent before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to each map this service adopts (at construction, in setCurrentFile and in the
     * merge-and-delete path). A deletion done inside a map is then reported as DELETED, or as
     * ERROR with a message naming the path.
     */
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
        @Override
        public final void onDeleteResult(final String uri, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * setCurrentFile points it at the selected file's map. After onDestroy it is null, and the
     * public accessors then return defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Associates a AudioCacheMap to a filename.
     */
    public final static void putCacheMap(final String fileName, final AudioCacheMap map) {
        // A null or empty name is ignored, so the registry never holds an empty key.
        if ((fileName != null) && (fileName.length() > 0)) {
            // Created on first use. The map is static, so it outlives any one service instance and
            // keeps maps of files that are no longer selected, which lets setCurrentFile switch
            // back without reloading.
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                // Passing a null map removes the name from the registry instead of storing null.
                if (map != null) {
                    AudioCacheService.cacheMaps.put(fileName, map);
                } else {
                    AudioCacheService.cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Retrieves the AudioCacheMap already associated with a filename.
     */
    public final static AudioCacheMap getCacheMap(final String fileName) {
        // Returns null for a null or empty name, before anything was registered, or for an unknown
        // name. setCurrentFile treats null as "not loaded yet" and starts a load.
        AudioCacheMap res = null;
        if ((fileName != null) && (fileName.length() > 0) && (AudioCacheService.cacheMaps != null)) {
            res = AudioCacheService.cacheMaps.get(fileName);
        }
        return res;
    }

    /**
     * Called when the pending downloads reach zero and from onDestroy. It saves the current map
     * under currentFile only if something changed since the last confirmed save.
     */
    private void saveCacheIfChanged() {
        if (isCacheChanged()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Stores a per-name flag in the service's private preferences under "notfound_" plus the file
     * name. mergeAndDelete reads the same key and skips any name carrying it.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a mergeAndDelete right after this already sees the flag.
                    editor.apply();
                }
            }
        }
    }

    /**
     * At most one save per file name is in flight. A second request for the same name is dropped
     * until the saver reports SAVED or ERROR, which clears savingFile.
     */
    private void startSaving(final String fileName, final AudioCacheMap cacheMap) {
        // A repeat request for the name in savingFile is dropped here, as is a request with an
        // empty name or a null map.
        if ((fileName != null) && (fileName.length() > 0)
                && (cacheMap != null)
                && (!fileName.equals(savingFile))) {
            // The intent carries only the file name, not the map. The registration below is what
            // makes this map the one stored under that name when the saver starts.
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // make sure the right map is associated with the right file in the static map (if the
            // file was previously not selected)
            AudioCacheService.putCacheMap(fileName, cacheMap);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            // Set before the start so that the saver receiver, which matches replies against
            // savingFile, accepts the reply for this name.
            savingFile = fileName;
            // ContextCompat uses startForegroundService on O and later, which requires the saver
            // to promote itself to the foreground shortly after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName current. With no map registered yet, the current map on the first selection,
     * else a new empty one, is registered and a load is started. When the load reports LOADED,
     * this runs again with doLoadAndMerge true, and items gathered in the temporary map are merged
     * into whatever map is then registered.
     */
    private void setCurrentFile(final String fileName, final boolean doLoadAndMerge) {
        // Example of a first selection: with currentFile empty, selectFile("a") calls this with
        // doLoadAndMerge true. No map exists for "a", so the map already in use is kept,
        // registered under "a", and a load starts. On LOADED, this runs again and finds a map
        // under "a"; if that is a different instance, the temporary map is merged into it.
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            // A plain switch (doLoadAndMerge false) starts from a fresh empty map, so items of the
            // previously selected file are not carried into the new one. The current map is reused
            // only when merging was asked for.
            if (!doLoadAndMerge || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(mapCallback);
            }
            // Items changed on this map now fire itemListener, which stamps lastChangeTime and
            // broadcasts STATUS_CHANGE.
            cacheMap.itemListener = itemListener;
            // Registered before the load starts, so a lookup for this name finds a map while the
            // load is running.
            AudioCacheService.putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // A map taken from the registry may have been wired by an earlier service instance or
            // cleared by onDestroy, so the callbacks of this instance are attached again before it
            // is used.
            map.callback = mapCallback;
            map.itemListener = itemListener;
            if (doLoadAndMerge) {
                // No merge happens when the registered map is the very instance already in use;
                // merging a map into itself is avoided by the identity check.
                if ((cacheMap != null) && (map != cacheMap)) {
                    // merge whatever has been loaded into the current (temporary)
                    // cache into the newly loaded map.
                    map.merge(cacheMap);
                }
            }
            // From here on, every accessor and every download acts on the registered map.
            cacheMap = map;
        }
        // Updated after cacheMap, so both refer to the same file when this method returns.
        currentFile = fileName;
    }

    private CacheListener.ItemListener listener;

    /**
     * Both times start at 0, so a fresh service reports no changes until an item status changes or
     * its cached flag changes, or a load completes.
     */
    private boolean isCacheChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates only replace the text and the progress bar.
        // setOnlyAlertOnce keeps repeated notify calls silent. The channel id is the one created
        // in onCreate on O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under whatever name is given. selectFile registers the map under the
     * old name first, so the saver finds the right map for that name.
     */
    private void saveCache(final String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * The set is created on first use. ArraySet keeps one entry per URI, so a DOWNLOADING
     * broadcast after downloadItem does not add the URI twice.
     */
    private void addPendingDownload(final String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * A generic ERROR with an empty EXTRA_FILE and no message. It is used for failed saves and
     * loads, and for downloader errors that carry no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void loadFile(final String fileName) {
        // Ignores null or empty names and the name already loading. The loader is started as an
        // ordinary service, unlike the saver and the updater.
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFile))) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            startService(intent);
            // If this name was queued in nextFile, it is removed from the queue so the end of the
            // next save does not load it a second time.
            if (fileName.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Tells listeners a download finished. Path comes straight from the incoming broadcast, so it
     * may be null when the helper sent none.
     */
    final void broadcastDownloaded(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished deletion, both from mapCallback and from the deleteItem callback.
     */
    final void broadcastDeleted(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries a readable message and puts the URI in EXTRA_FILE.
     */
    final void broadcastErrorMessage(final String uri, final String message) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load has been merged into the current map, and after a merge-and-delete
     * has folded another file's cache into it.
     */
    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reused for cancelled saves and cancelled loads; both report only the file name.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Installed on every map this service adopts. Both callbacks stamp lastChangeTime, which is
     * how isCacheChanged learns that a save is due.
     */
    private CacheListener.ItemListener itemListener = new CacheListener.ItemListener() {
        @Override
        public final void onStatusChanged(final String uri, final CacheItem.CacheState newState) {
            // Every status change counts as a change to save, including changes this service makes
            // itself, such as QUEUED or DOWNLOADING.
            lastChangeTime = System.currentTimeMillis();
            // broadcast status change
            final Intent intent = new Intent();
            // Listeners receive the state as its enum name in EXTRA_STATUS and the URI in
            // EXTRA_FILE.
            intent.setAction(AudioCacheService.STATUS_CHANGE_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, newState.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, newState);
            }
        }

        @Override
        public final void onCachedChanged(final String uri, final boolean cached) {
            // A file downloaded or deleted marks the cache as changed too, so that it is saved.
            lastChangeTime = System.currentTimeMillis();
        }
    };

    /**
     * The receiver used to get updates on the {@link AudioCacheSaver} operation.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Replies are matched by name against savingFile. A reply for any other name is
            // ignored, and the save gate stays closed until the reply for the pending name
            // arrives.
            if ("com.solrefen.offline.henzproduction.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    // Only a confirmed save moves lastSaveTime. CANCELLED and ERROR leave the
                    // cache counted as changed, so a later saveCacheIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    // broadcast saved notification
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.SAVED_ACTION);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // free for next
                    savingFile = "";
                    // A load queued while this save was running is started now and then dequeued.
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.solrefen.offline.henzproduction.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A cancelled save releases the gate and starts any queued load, just as a
                // successful one does.
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    // broadcast cancelled notification
                    broadcastCancelled(fileName);
                    // free for next
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.solrefen.offline.henzproduction.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A failed save sends only the generic error, then releases the gate and starts
                // any queued load like the other outcomes.
                if ((fileName != null) && (fileName.equals(savingFile))) {

                    // broadcast error notification
                    broadcastError();
                    // free for next
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * The receiver listening to updates from the {@link FileDownloader}
     * service. It updates the state of the downloaded items and the
     * progress notification.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The downloader echoes the cache file name that downloadItem or cancelDownload
            // attached, which is currentFile at the moment of the request. isCurrent is true only
            // if that file is still selected.
            final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrent = ((fileName != null) && (fileName.equals(currentFile)));
            if ("com.solrefen.offline.henzproduction.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    // A broadcast for another file is still applied when the current map contains
                    // the same URI, for example a URL listed in both caches.
                    if (isCurrent || cacheMap.contains(uri)) {
                        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // Marks the URI as pending even when this instance did not start it.
                        // pendingCount is left unchanged, and the clamp at 0 covers the extra
                        // decrement when it finishes.
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            if ("com.solrefen.offline.henzproduction.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The cached flag is set before the status, and both fire itemListener.
                        // lastChangeTime therefore moves, and the drain save below sees a change.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        // auto-play if requested
                        final boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        // A PendingIntent that was already cancelled is ignored, so the
                        // bookkeeping after it still runs.
                        if (autoPlay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // no op
                                }
                            }
                        }

                        // Computed before the URI leaves pendingDownloads, because
                        // isPendingDownload would return false afterwards.
                        final boolean doNotify = (isCurrent || isPendingDownload(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        // Example: two downloads are started, so pendingCount is 2. The first
                        // DOWNLOADED brings it to 1 and the notification stays. The second brings
                        // it to 0, which saves the current cache if it changed and drops the
                        // foreground notification.
                        if (doNotify) {
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveCacheIfChanged();
                                // remove notification
                                stopForeground(true);
                            }
                        }
                    }

                    // When both this branch and the one above run, the updater's reply later finds
                    // the URI no longer pending, so AudioCacheUpdaterReceiver does not count it
                    // twice.
                    if (!isCurrent) {
                        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // postpone to the updater for all files which are not currently
                        // selected
                        if ((fileName != null) && (!fileName.isEmpty())
                                && (uri != null) && (!uri.isEmpty())
                                && (path != null) && (!path.isEmpty())) {
                            // All extras of the downloader broadcast are copied, including the
                            // autoplay flag and its PendingIntent. AudioCacheUpdaterReceiver reads
                            // those same extras from the updater's SAVED reply.
                            final Intent updaterIntent = new Intent("com.solrefen.offline.henzproduction.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            updaterIntent.putExtra("com.solrefen.offline.henzproduction.extra.KEY", uri);
                            updaterIntent.putExtra("com.solrefen.offline.henzproduction.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.solrefen.offline.henzproduction.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        // Both sizes default to 0 when missing.
                        final long progressBytes = intent.getLongExtra("com.solrefen.offline.henzproduction.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.solrefen.offline.henzproduction.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The notification shows the last path segment: "/data/files/a/b.mp3"
                        // gives "b.mp3". With no '/', a backslash is tried; with neither, the
                        // whole path is shown; a null path gives empty text.
                        String displayName = "";
                        if (path != null) {
                            displayName = path;
                            int pos = displayName.lastIndexOf('/');
                            if (pos < 0) {
                                pos = displayName.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayName = displayName.substring(pos + 1);
                            }
                        }
                        // One builder and one id serve all downloads, so the notification shows
                        // the most recent PROGRESS broadcast. The id is the one passed to
                        // startForeground in downloadItem, so this updates the foreground
                        // notification instead of adding a second one.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.solrefen.offline.henzproduction.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        // Only downloads this service tracks (current file, or URI in
                        // pendingDownloads) release a slot. A cancelled download of a non-current
                        // file whose URI the current map also holds still gets its status set
                        // above.
                        if (isCurrent || isPendingDownload(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Same drain rule as DOWNLOADED: the last outstanding download to end
                            // saves the cache if it changed and leaves the foreground.
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveCacheIfChanged();
                                // remove notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.solrefen.offline.henzproduction.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        // The status is set before the error is reported, so listeners of
                        // STATUS_CHANGE see ERROR first.
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.ERROR_ACTION);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Releases the pending slot exactly as a cancellation does, so a failed
                        // download still lets the notification end.
                        if (isCurrent || isPendingDownload(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveCacheIfChanged();
                                // remove notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The receiver used to get updates on the {@link AudioCacheLoader} operation.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solrefen.offline.henzproduction.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0)) {
                    // The flag marks a load started by mergeAndDelete rather than by loadFile.
                    // Such a load is folded into the current cache, and its source file is
                    // removed.
                    final boolean isMergeAndDelete = intent.getBooleanExtra("com.solrefen.offline.henzproduction.extra.MERGE_AND_DELETE", false);
                    if (isMergeAndDelete) {
                        boolean doBroadcast = false;
                        // merge and dereference cache for safe deletion of files
                        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFile)) {
                            // Acts on the map registered under the merged file's name. With none
                            // registered, nothing changes and no LOADED is sent.
                            final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                            if (map != null) {
                                map.callback = mapCallback;
                                map.itemListener = itemListener;
                                // The other file's map absorbs the current map, becomes the
                                // current map and is registered under currentFile. The next save
                                // of the current file therefore writes the combined contents.
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // replace the current mapping with
                                // the newly obtained cache now fully merged
                                AudioCacheService.putCacheMap(currentFile, cacheMap);

                                // get file to delete
                                File fileToDelete = AudioCacheService.this.getFileStreamPath(fileName);
                                final String path = fileToDelete.getAbsolutePath();
                                // delete file
                                if (fileToDelete.exists()) {
                                    // Deletion runs asynchronously and its outcome is ignored. The
                                    // not-found flag below is set either way, so this name is not
                                    // offered for merging again even if deletion fails.
                                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(final boolean success) {
                                            // no op
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // mark file as not found such that later merge requests skip it
                                markNotFound(AudioCacheService.this, fileName);
                                // dereference cache map
                                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                                    // Dropping the entry leaves the merged map reachable only as
                                    // the current map, under currentFile.
                                    cacheMaps.remove(fileName);
                                }
                                doBroadcast = true;
                            }
                        }
                        if (doBroadcast) {
                            // Stamped so that the merged result counts as a change and is saved at
                            // the next drain or in onDestroy.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {

                        // A plain LOADED for a file that is no longer selected is ignored.
                        if (fileName.equals(currentFile)) {
                            // merge the current cache into the loaded one
                            setCurrentFile(fileName, true);
                            if (fileName.equals(nextFile)) {
                                nextFile = "";
                            }
                            // broadcast loaded notification
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // free
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.solrefen.offline.henzproduction.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Only the load this service is waiting for is reported; cancels for any other
                // name are ignored.
                if ((fileName != null) && (fileName.equals(loadingFile))) {
                    // broadcast cancelled notification
                    broadcastCancelled(fileName);
                    // free
                    loadingFile = "";
                }
            } else if ("com.solrefen.offline.henzproduction.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // For a merge-and-delete load, a missing file is flagged so mergeAndDelete skips
                // it next time. loadingFile is left alone because mergeAndDelete never sets it.
                final boolean isMergeAndDelete = intent.getBooleanExtra("com.solrefen.offline.henzproduction.extra.MERGE_AND_DELETE", false);
                if (isMergeAndDelete) {
                    // mark file as not found such that next lookups do not try again and again
                    markNotFound(AudioCacheService.this, fileName);
                } else {

                    if ((fileName != null) && (fileName.equals(loadingFile))) {
                        // broadcast error notification
                        broadcastError();
                        // free
                        loadingFile = "";
                    }
                }
            } else if ("com.solrefen.offline.henzproduction.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                final boolean isMergeAndDelete = intent.getBooleanExtra("com.solrefen.offline.henzproduction.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored and the name is not flagged, so a
                // later mergeAndDelete tries it again.
                if (!isMergeAndDelete) {
                    if ((fileName != null) && (fileName.equals(loadingFile))) {
                        // broadcast error notification
                        broadcastError();
                        // free
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of the updater service started for downloads of non-current files. It
     * releases the pending slot the download held, and on success it reports DOWNLOADED and runs
     * the autoplay intent.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solrefen.offline.henzproduction.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.solrefen.offline.henzproduction.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    final String path = intent.getStringExtra("com.solrefen.offline.henzproduction.extra.PATH");

                    // auto-play if requested
                    final boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    // Autoplay for downloads of non-current files happens here, once the updater
                    // has recorded the file, rather than in the downloader receiver.
                    if (autoPlay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no op
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a URI still pending here
                    // releases a slot, so a URI already released by the downloader receiver is not
                    // counted twice.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveCacheIfChanged();
                            // remove notification
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.solrefen.offline.henzproduction.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.solrefen.offline.henzproduction.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {

                    // A cancelled update sends no broadcast; it only releases the pending slot and
                    // may end the foreground state.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveCacheIfChanged();
                            // remove notification
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.solrefen.offline.henzproduction.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.solrefen.offline.henzproduction.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {

                    // A failed update is handled like a cancelled one: no broadcast, only the
                    // pending slot is released.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveCacheIfChanged();
                            // remove notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // service methods --------------------------------

    final boolean isPendingDownload(final String uri) {
        // A null URI or a null set both give false, which downloadItem reads as "not started yet".
        return ((pendingDownloads != null)
                && (uri != null)
                && pendingDownloads.contains(uri));
    }

    public final boolean download(final String uri) {
        // Shorthand for a normal download: no overwrite, no autoplay and no PendingIntent.
        return downloadItem(uri, false, false, null);
    }

    public final void cancelDownload(final String uri) {
        // Cancelling is only sent for items QUEUED or DOWNLOADING in the current map. The result
        // comes back as a CANCELLED broadcast, which updates the status and releases the pending
        // slot.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            final CacheItem.CacheState state = cacheMap.getStatus(uri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                final Intent intent = new Intent("com.solrefen.offline.henzproduction.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                intent.putExtra("com.solrefen.offline.henzproduction.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name is attached, as in downloadItem, so the reply can be
                // matched to a selection.
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    public final boolean downloadItem(final String uri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        boolean res = false;
        // A URI already pending returns true without starting anything, so repeated requests do
        // not queue duplicates.
        if (isPendingDownload(uri)) {
            res = true;
        } else {
            // Goes foreground before any check. Each path that leaves pendingCount at 0 calls
            // stopForeground again, so the notification remains only while counted downloads are
            // running.
            startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
            if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
                // Without overwrite, an item marked cached whose file still exists ends here with
                // READY and ALREADY_IN_CACHE. If the file is gone, the request falls through to a
                // new download.
                if (!overwrite) {
                    if (cacheMap.isCached(uri)) {
                        final String path = cacheMap.getFilePath(uri);
                        // check that the cached file still exists
                        File file = new File(path);
                        if (file.exists()) {
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(uri, path);
                            if (pendingCount <= 0) {
                                // nothing in flight: remove notification
                                stopForeground(true);
                            }
                            return true;
                        }
                    }
                }
                // When offline, nothing is queued and the result stays false.
                if (NetworkUtils.isOnline()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                    // if not existing, create a dir for this cache
                    File file = new File(cacheMap.getDirectory());
                    // mkdirs returns false when the directory already exists; the result is not
                    // needed, since only the directory's presence matters.
                    file.mkdirs();
                    // The target file name is assigned before the intent is built, so getFilePath
                    // below returns the path the downloader writes to.
                    cacheMap.setFileName(uri, cacheMap.createFileName(uri));
                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                    downloadIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                    downloadIntent.putExtra("com.solrefen.offline.henzproduction.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
                    // Tags the request with the selected cache file. The downloader receiver
                    // compares this tag with currentFile to tell replies for an earlier selection
                    // apart.
                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    downloadIntent.putExtra("com.solrefen.offline.henzproduction.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                    }
                    downloadIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.solrefen.offline.henzproduction.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloadIntent);
                    // The URI enters the pending set and the counter together, and each finish
                    // handler releases both.
                    addPendingDownload(uri);
                    pendingCount++;
                    res = true;
                }
            }
            // Reached when the item was not started (offline, empty URI or null map) and nothing
            // else is in flight, so the foreground state is dropped again.
            if (pendingCount <= 0) {
                // nothing started and nothing in flight: remove notification
                stopForeground(true);
            }
        }
        return res;
    }

    public final boolean deleteItem(final String uri) {
        boolean res = false;
        // Deletion is only attempted while NetworkUtils.isOnline() returns true. An empty URI or a
        // null map also returns false.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && NetworkUtils.isOnline()) {
            // get existing filename
            if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getFilePath(uri);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback runs after the asynchronous deletion finishes. It reads the
                        // cacheMap field at that moment and clears the cached flag only if the
                        // file was actually removed.
                        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(final boolean success) {
                                if (success) {
                                    // mark the uri as no longer cached
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // be sure to reset the status also in this case
                        // even if the file is not found
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                // True means a deletion was handled for a cached item; the file itself may still
                // be on its way to removal.
                res = true;
            }
        }
        return res;
    }

    public final void selectFile(final String fileName) {
        if (fileName.length() > 0) {
            // With a null map (after onDestroy) no save is attempted, and the new file is simply
            // selected and loaded.
            if (cacheMap != null) {
                // nothing to do if the same file is already current
                if (fileName.equals(currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    // nothing to save, just load the new file and merge with the current
                    // cache which should already contain whatever has been loaded by the user
                    setCurrentFile(fileName, true);
                    return;
                }
                // The map is registered under the old name first, so the saver, which gets only
                // the name, saves this map. Switching back later finds it in the registry without
                // a reload. The setCurrentFile call below then adopts a registered map for the new
                // name, or starts a load with a fresh one.
                AudioCacheService.putCacheMap(currentFile, cacheMap);
                // save old cache
                saveCache(currentFile);
            }
            // start loading the next file
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Retrieves the current {@link CacheItem} for the specified uri.
     * The item maintains the status and progress of the requested file.
     */
    public final CacheItem getCacheItem(String uri) {
        CacheItem res;
        if (cacheMap != null) {
            // Returns the current map's item for the URI; with no map, CacheItem.empty() is
            // returned instead.
            res = cacheMap.getItem(uri);
        } else {
            res = CacheItem.empty();
        }
        return res;
    }

    public final boolean hasItem(final String uri) {
        boolean res = false;
        if (cacheMap != null) {
            // With no map, false is returned, as for a URI the map does not contain.
            res = cacheMap.contains(uri);
        }
        return res;
    }

    public final boolean isCached(final String uri) {
        boolean res = false;
        if (cacheMap != null) {
            // Reflects the cached flag only; unlike downloadItem, it does not check whether the
            // file still exists.
            res = cacheMap.isCached(uri);
        }
        return res;
    }

    public final String getFilePath(final String uri) {
        String res = "";
        if (cacheMap != null) {
            // Defaults to an empty string when there is no map; with a map, the map's own
            // getFilePath answers.
            res = cacheMap.getFilePath(uri);
        }
        return res;
    }

    public final void setItemStatus(final String uri, final CacheItem.CacheState state) {
        if (cacheMap != null) {
            // A status set here fires itemListener like any other change, so it broadcasts
            // STATUS_CHANGE and marks the cache as changed.
            cacheMap.setStatus(uri, state);
        }
    }

    public final void setItemCached(final String uri, final boolean cached) {
        if (cacheMap != null) {
            // A cached-flag change fires onCachedChanged and so marks the cache as changed too.
            cacheMap.setCached(uri, cached);
        }
    }

    public final void setItemProgress(final String uri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Sent by the downloader receiver when a DOWNLOADING broadcast concerns the current map.
     */
    protected final void broadcastDownloading(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.DOWNLOADING_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadItem when a request without overwrite finds the cached file already on disk.
     */
    protected final void broadcastAlreadyInCache(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ALREADY_IN_CACHE_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void mergeAndDelete(final String fileName) {
        // Starts a load of another cache file marked MERGE_AND_DELETE. The loader receiver then
        // folds that file's cache into the current one, deletes the file and flags the name.
        if (fileName.length() > 0) {
            boolean knownNotFound = false;
            // don't try if known to be already not existing
            // has the audio cache file been marked as "not found"?
            if (fileName.length() > 0) {
                // Reads the flag that markNotFound writes, using the same preferences name and key
                // prefix.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    knownNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            // Names already flagged and the selected file are skipped. loadingFile is not set
            // here, so this load does not block a normal loadFile for the same name.
            if (!knownNotFound && !fileName.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                intent.putExtra("com.solrefen.offline.henzproduction.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Android methods --------------------------------

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before any broadcast is sent or any receiver registered, since all of
        // them go through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from O on. On older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(AudioCacheService.DOWNLOAD_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, no badge, no lights, no vibration and low importance, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map. It is replaced only when null or the shared
        // EMPTY instance, and itemListener, which the initializer does not attach, is wired here.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        cacheMap.itemListener = itemListener;

        if (downloaderReceiver == null) {
            // One receiver handles all five downloader actions; its onReceive tests the action for
            // each of them.
            final IntentFilter filter = new IntentFilter("com.solrefen.offline.henzproduction.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solrefen.offline.henzproduction.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solrefen.offline.henzproduction.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solrefen.offline.henzproduction.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solrefen.offline.henzproduction.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.solrefen.offline.henzproduction.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.solrefen.offline.henzproduction.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.solrefen.offline.henzproduction.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The save gate starts open once the saver receiver is registered.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.solrefen.offline.henzproduction.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.solrefen.offline.henzproduction.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.solrefen.offline.henzproduction.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.solrefen.offline.henzproduction.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // The load gate starts open once the loader receiver is registered.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.solrefen.offline.henzproduction.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.solrefen.offline.henzproduction.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.solrefen.offline.henzproduction.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // The updater receiver has no gate of its own; it works through pendingDownloads
                // and pendingCount.
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent inputIntent, final int flags, final int startId) {
        // Dispatches on the intent action. START and SET_ITEM only make sure the service is
        // running.
        final String action = inputIntent.getAction();
        if (action.equals(AudioCacheService.START_ACTION)) {
            // nothing
        } else if (action.equals(AudioCacheService.SAVE_CACHE_ACTION)) {
            String fileName = inputIntent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // use the current file if none specified
            if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            final boolean onlyIfChanged = inputIntent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless something changed since
            // the last confirmed save.
            if (!onlyIfChanged || isCacheChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals(AudioCacheService.LOAD_CACHE_ACTION)) {
            String fileName = inputIntent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // use the current file if none specified
            if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            loadFile(fileName);
        } else if (action.equals(AudioCacheService.SET_ITEM_ACTION)) {
            // nothing
        } else if (action.equals(AudioCacheService.DOWNLOAD_ACTION)) {
            final String uri = inputIntent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            final boolean overwrite = inputIntent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            final boolean autoPlay = inputIntent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            final PendingIntent autoPlayIntent = inputIntent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            // Passes the overwrite, autoplay and PendingIntent extras through to downloadItem;
            // missing booleans default to false.
            downloadItem(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(AudioCacheService.DELETE_ACTION)) {
            final String uri = inputIntent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteItem(uri);
        }
        // START_NOT_STICKY: after being killed, the service is not recreated unless new intents
        // are delivered.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so this instance does not receive the reply to the save
        // started below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was reset above, so an unfinished earlier save does not block this one. The
        // save runs before cacheMap is cleared because it uses the current map and currentFile.
        saveCacheIfChanged();
        if (cacheMap != null) {
            // Detached so that a map kept in the static registry no longer calls back into this
            // destroyed instance.
            cacheMap.itemListener = null;
            cacheMap.callback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    // broadcasts
    public static final String LOADED_ACTION = "com.solrefen.offline.henzproduction.AudioCache.broadcast.LOADED";
    /**
     * Actions of the local broadcasts this service sends. Each carries CATEGORY_DEFAULT.
     */
    public static final String SAVED_ACTION = "com.solrefen.offline.henzproduction.AudioCache.broadcast.SAVED";
    public static final String CANCELLED_ACTION = "com.solrefen.offline.henzproduction.AudioCache.broadcast.CANCELLED";
    public static final String ERROR_ACTION = "com.solrefen.offline.henzproduction.AudioCache.broadcast.ERROR";
    public static final String DOWNLOADING_ACTION = "com.solrefen.offline.henzproduction.AudioCache.broadcast.DOWNLOADING";
    public static final String ALREADY_IN_CACHE_ACTION = "com.solrefen.offline.henzproduction.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String DOWNLOADED_ACTION = "com.solrefen.offline.henzproduction.AudioCache.broadcast.DOWNLOADED";
    public static final String DELETED_ACTION = "com.solrefen.offline.henzproduction.AudioCache.broadcast.DELETED";
    public static final String STATUS_CHANGE_ACTION = "com.solrefen.offline.henzproduction.AudioCache.broadcast.STATUS_CHANGE";
    // Extras
    public static final String EXTRA_STATUS = "com.solrefen.offline.henzproduction.extra.STATUS";
    /**
     * Extra keys shared by this service, its helper services and its listeners.
     */
    public static final String EXTRA_FILENAME = "com.solrefen.offline.henzproduction.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.solrefen.offline.henzproduction.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.solrefen.offline.henzproduction.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.solrefen.offline.henzproduction.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.solrefen.offline.henzproduction.extra.FILE";
    public static final String EXTRA_AUTOPLAY = "com.solrefen.offline.henzproduction.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.solrefen.offline.henzproduction.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.solrefen.offline.henzproduction.extra.OVERWRITE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.solrefen.offline.henzproduction.extra.AUDIO_CACHE_FILENAME";
    // Actions
    public static final String START_ACTION = "com.solrefen.offline.henzproduction.AudioCache.action.START";
    /**
     * Actions handled by onStartCommand; an intent with any other action changes nothing.
     */
    public static final String LOAD_CACHE_ACTION = "com.solrefen.offline.henzproduction.AudioCache.action.LOAD_CACHE";
    public static final String SAVE_CACHE_ACTION = "com.solrefen.offline.henzproduction.AudioCache.action.SAVE_CACHE";
    public static final String SET_ITEM_ACTION = "com.solrefen.offline.henzproduction.AudioCache.action.SET_ITEM";
    public static final String DOWNLOAD_ACTION = "com.solrefen.offline.henzproduction.AudioCache.action.DOWNLOAD";
    public static final String DELETE_ACTION = "com.solrefen.offline.henzproduction.AudioCache.action.DELETE";

    /**
     * Boolean extra of SAVE_CACHE_ACTION; when true, the save runs only if isCacheChanged.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.solrefen.offline.henzproduction.extra.ONLY_IF_CHANGED";
    /**
     * Must equal AudioCacheSaver.NOTIFICATION_CHANNEL_ID, the channel of the saver and updater.
     */
    private static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "audio_cache";
}
