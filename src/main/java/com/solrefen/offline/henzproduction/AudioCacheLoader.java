/*
 * Loads a named cache file on the IntentService worker thread, one intent at a time, into a fresh
 * map through AudioCacheMap.load. It registers that map with AudioCacheService.putCacheMap under
 * the same file name. It then answers with a local broadcast whose action tells the outcome. The
 * file name and the merge-and-delete flag are copied onto the reply unchanged, so the receiver can
 * match the reply to its request and decide what to do with the loaded map.
 */
package com.solrefen.offline.henzproduction;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files dir, registers the map it holds with
 * AudioCacheService.putCacheMap and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.solrefen.offline.henzproduction.";
    private static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Without an intent there is no file name to load, so nothing is loaded and nothing is
        // broadcast.
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            final AudioCacheMap map = AudioCacheMap.load(this, fileName);
            AudioCacheService.putCacheMap(fileName, map);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The flag is false when the request did not carry it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
