/*
 * Records one finished download per SET_DOWNLOADED intent, on an IntentService worker, in the
 * foreground like AudioCacheSaver. It takes the map AudioCacheService has registered for the named
 * file; failing that it loads the file, and failing that, when the file does not exist yet, it
 * starts an empty map. It then points the uri at the downloaded file, marks it cached and
 * DOWNLOADED, and saves the whole map back. The reply echoes the uri, path and autoplay extras, so
 * the receiver gets back what it sent along with the outcome.
 */
package com.solrefen.offline.henzproduction;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * for that file, or else the one stored in it, gets the item as downloaded to the given path and
 * is written back. Reports SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.solrefen.offline.henzproduction.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    /**
     * This id differs from AudioCacheSaver's id 1, so the two services' foreground notifications
     * do not replace each other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheSaver.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is ignored and gets no reply.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String uri = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A registered map is changed in place, so its callback and listener see the update; a
            // loaded or new map has neither.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file gives an empty map, which the save below creates. Any other
                    // read error skips to ERROR without saving anything.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name of path is kept, because setFileName joins it to the cache
            // folder. setFileName also clears the downloaded flag, so setCached has to come after
            // it.
            map.setFileName(uri, new File(path).getName());
            map.setCached(uri, true);
            map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, uri);
        result.putExtra(EXTRA_PATH, path);
        // Autoplay defaults to false, and the autoplay intent is copied only when one was sent.
        result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        final Parcelable autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null) {
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
