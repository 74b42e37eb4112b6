/*
 * Saves one registered map to disk per intent, on an IntentService worker, while running in the
 * foreground. onCreate posts a notification on the audio_cache channel before any intent is
 * handled. Each intent then looks up the map AudioCacheService holds under its file name and
 * writes it to that same file through AudioCacheMap.save. The outcome goes back as a local
 * broadcast carrying the file name, so the requester can tell which save finished.
 */
package com.solrefen.offline.henzproduction;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap holds for a file name to that file of the
 * app's files dir and reports SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.solrefen.offline.henzproduction.";
    private static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";
    /** The channel AudioCacheService creates. */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs once per service instance, before the first intent, so every save happens in
        // the foreground. The channel it names must already exist.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a file name with no registered map is reported as a failure
        // without touching the disk.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
