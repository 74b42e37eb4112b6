package com.solrefen.offline.henzproduction;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Audio584547_PlaylistManager IntentService loads/expands/saves the current playlist
 * in the background.
 */
public class Audio584547_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.solrefen.offline.henzproduction.Audio584547.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Intent action to load the playlist from the file given in EXTRA_FILENAME.
     * EXTRA_MAX_AGE_MILLISECS optionally gives the max age of the loaded playlist.
     */
    public static final String ACTION_LOAD = "com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.action.LOAD";
    /**
     * Intent action to expand the currently loaded playlist.
     */
    public static final String ACTION_EXPAND = "com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.action.EXPAND";

    /**
     * Intent action to save the currently loaded playlist to the file given in EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = "com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.action.SAVE";

    /**
     * Use this Intent action to cancel loading or expanding.
     */
    public static final String ACTION_CANCEL = "com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.action.CANCEL";

    /**
     * The filename of the playlist to load or save.
     */
    public static final String EXTRA_FILENAME = "com.solrefen.offline.henzproduction.PlaylistManager.extra.FILENAME";
    /**
     * This Long contains the max age in millisecs of the loaded playlist (0 or less: no limit).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solrefen.offline.henzproduction.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This String contains the ID of the loaded, expanded or failed playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This PlaylistStatus name contains the status of loading, expanding or saving.
     */
    public static final String EXTRA_STATUS = "com.solrefen.offline.henzproduction.PlaylistManager.extra.STATUS";
    /**
     * The resId (string array) for the filenames to expand.
     */
    public static final String EXTRA_FILES_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The resId (string array) for the titles to expand.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The resId (string array) for the descriptions to expand.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * The resId (string array) for the track_types to expand.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This Boolean tells whether to save the expanded playlist to EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrefen.offline.henzproduction.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast if an error occurs in loading/saving/expanding the playlist, or if it
     * was cancelled.
     */
    public static final String BROADCAST_ERROR = "com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcast result of loading. Will not be broadcasted if there is an error during
     * loading the playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast result of saving. Will not be broadcasted if there is an error during
     * saving.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast if no playlist could be loaded (stale, not found or error).
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast result of expanding the playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // the current playlist; it is only written to disk when saved
    private static Playlist currentPlaylist = null;
    /**
     * The status is kept both in this field and in SharedPreferences via setStatus, so other
     * components can read it through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    // loads and saves playlists
    private volatile Playlist.PlaylistLoader loader;
    // expands the playlist
    private volatile Playlist.Builder expander;
    /**
     * This is set in onCreate, which runs before onStartCommand and onHandleIntent, so the
     * broadcasts that use it can rely on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio584547_PlaylistManager() {
        super("Audio584547_PlaylistManager");
    }

    /**
     * This builds an explicit load intent for this service with no age limit on the loaded
     * playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio584547_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit here, which overrides the 24-hour default applied in onHandleIntent
        // when the extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Load the playlist from the given file or return null if not succeeded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The field is replaced on every load so that onStartCommand and onDestroy cancel the
        // loader currently in use.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadingStartTimeMillis = System.currentTimeMillis();
                // synchronous
                loader.load(this, filename);
                // A failed load also returns null here, with ERROR_LOADING for the later
                // PLAYLIST_NOT_LOADED broadcast; a cancel is reported by the caller.
                if (loader.isCancelled() || loader.isFailed()) {
                    // loading has (just) been cancelled or has failed
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // timestamp comes from the loaded file, so age is measured from when the
                // playlist was written.
                long ageMillis = loadingStartTimeMillis - loader.timestamp;
                // An age outside 0..maxAgeMillis counts as stale, including a timestamp later than
                // the start of loading. For example, a start of 100,000 and a timestamp of 40,000
                // give an age of 60,000, which is stale when maxAgeMillis is 50,000. A
                // maxAgeMillis of 0 or less accepts any age.
                if (maxAgeMillis <= 0 || !(ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    // playlist remains null if too old
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The current status of loading, expanding or saving of the playlist, as stored in
     * SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Prefix of this service's action and broadcast names.
        return PREFS_NAME + ".";
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist by the given filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // since the filename is known
                // we can tell which playlist
                // has just been saved
                Intent saveIntent = new Intent();
                saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(saveIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // This is reached for a null playlist, a null or empty filename, or an IOException from
        // save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // the filename is given, but the playlistId is not
        broadcastError(filename, null);
    }

    /**
     * This updates the field and persists the status under KEY_STATUS in the PREFS_NAME
     * preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // also save the current status in SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // status before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error, with the filename and playlist id if given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must call setStatus before broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This reads the persisted status, so it reflects the last status written by any instance of
     * this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a save in progress is not cut off.
        if (status != PlaylistStatus.SAVING) {
            // cancel loading (but check, just in case)
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename may be null here; broadcastError then omits the extra.
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This runs before the null check because a cancelled load returns null without
                // setting a status; otherwise it would go out as PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    // status is already set
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                // otherwise: playlist loaded
                // cache the playlist
                if (playlist != null) {
                    // status is set in loadPlaylist(...)
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // need to expand the current playlist
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                // A missing extra gives 0, and Resources.getStringArray(0) throws
                // NotFoundException, so all four resource ids must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null, which passes this test; savePlaylist then sets
                // ERROR_SAVING and broadcasts an error.
                boolean doSave = (!"".equals(saveFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist newPlaylist = null;
                // A cancel that arrived before this intent was handled skips building.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the old playlist's id and name; the id read
                        // before building is reused in cancel and error broadcasts.
                        expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // copy the load mode, shuffle mode, repeat mode and owner of the old playlist
                            expander.loadMode = oldPlaylist.loadMode;
                            expander.shuffleMode = oldPlaylist.shuffleMode;
                            expander.repeatMode = oldPlaylist.repeatMode;
                            expander.ownerClassName = oldPlaylist.ownerClassName;
                            newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This is checked after build because onStartCommand or onDestroy may call
                // expander.cancel() from the main thread while tracks are being added.
                if (expander != null && expander.isCancelled()) {
                    // just in case cancel is called while expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the new playlist is made current before receivers are
                        // told.
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (doSave) {
                        savePlaylist(newPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the save starts so onDestroy leaves the loader alone;
                // savePlaylist sets it again.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent works through queued
                // intents one at a time, so a cancel must act here to reach the running job. The
                // flag is volatile so the worker sees it, and it stays true for the rest of this
                // service instance.
                this.cancelled = true;
                // cancel loading or expanding
                if (loader != null) {
                    loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // This queues every intent for onHandleIntent, including ACTION_CANCEL, which is ignored
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
