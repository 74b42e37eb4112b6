/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The playlist they produce or use lives in a
 * static field shared by every request, so an expand or a save works on whatever the last load or
 * expand left there. Each step writes its status to a volatile field and to a private preferences
 * file, which lets the static status checks read the state from any Context. A cancel is acted on
 * in onStartCommand on the main thread, because queued intents wait for the running one; it sets
 * flags the worker checks between steps.
 */
package com.solrefen.offline.henzproduction;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio584335_PlaylistManager extends IntentService {

    // Actions that this IntentService can perform
    private static final String ACTION_LOAD = "com.solrefen.offline.henzproduction.Audio584335.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solrefen.offline.henzproduction.Audio584335.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solrefen.offline.henzproduction.Audio584335.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solrefen.offline.henzproduction.Audio584335.PlaylistManager.action.CANCEL";

    /**
     * Every action and broadcast name begins with this text; the extra keys do not.
     */
    private static final String ACTION_PREFIX = "com.solrefen.offline.henzproduction.Audio584335.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Name of the preferences file holding the last status, and the key it is stored under
    private static final String PREFS_NAME = "com.solrefen.offline.henzproduction.Audio584335.PlaylistManager";
    /**
     * The status is persisted, not only kept in the field, so the static isLoadingOrExpanding,
     * isSavingOrExpanding and isExpanding checks work from any Context without a service instance.
     */
    private static final String PREF_STATUS = "STATUS";

    // Broadcasts sent out with android.support.v4.content.LocalBroadcastManager
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.solrefen.offline.henzproduction.Audio584335.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist and no cancel; EXTRA_STATUS carries the status
     * loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.solrefen.offline.henzproduction.Audio584335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent for cancels and failures of load, expand and save alike; EXTRA_STATUS tells them apart,
     * and the filename or playlist id extra is added only when known.
     */
    private static final String BROADCAST_ERROR =
            "com.solrefen.offline.henzproduction.Audio584335.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.solrefen.offline.henzproduction.Audio584335.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.solrefen.offline.henzproduction.Audio584335.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Parameters passed in Intents
    private static final String EXTRA_FILENAME = "com.solrefen.offline.henzproduction.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; 0 or a negative value turns the age check off, and a missing extra means one
     * day, AlarmManager.INTERVAL_DAY.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrefen.offline.henzproduction.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * An empty filename turns saving off whatever this flag says; a null filename still leads to
     * savePlaylist, which then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrefen.offline.henzproduction.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameters returned in Intents
    private static final String EXTRA_STATUS = "com.solrefen.offline.henzproduction.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * only a cancel sets it and nothing here clears it, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcasts read it for EXTRA_STATUS and onDestroy
     * reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so cancel and onDestroy reach only the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set for each expand; a cancel calls cancel() on it, and the worker checks isCancelled after
     * build.
     */
    private volatile Playlist.Builder playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance; load and expand replace it, while expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio584335_PlaylistManager() {
        super("Audio584335_PlaylistManager");
    }

    /**
     * The max age of 0 means a load started from this intent accepts a file of any age; without
     * that extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD,
                null, context, Audio584335_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return loadIntent;
    }

    /**
     * Returns the playlist only when it was read; stale, cancelled, failed or unreadable files
     * give null. A cancelled load that throws nothing leaves the status as it was; a failed one
     * gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        // A fresh loader for each load lets cancel and onDestroy reach this read through the
        // field.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (! playlistLoader.isCancelled() && ! playlistLoader.isFailed()) {
                    // Worked example: with a max age of one day, 86,400,000 ms, a file stamped
                    // 90,000,000 ms before the start counts as STALE, one stamped 3,600,000 ms
                    // before is read, and a timestamp later than the start gives a negative age
                    // and is also STALE.
                    long ageMillis = startTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        } // playlistLoader != null
        // The error status is written once after the try, covering the failed flag and both
        // exceptions.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when the file holds no status; otherwise the stored text must be a
     * PlaylistStatus name, as setStatus writes it, for valueOf to turn it back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks see only the last written status, so a status such as LOADING stays in force
     * until a later setStatus replaces it, even after this service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast path finds
        // the manager set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running so the write can finish; otherwise
        // a running or pending loader gets the CANCEL stop mode. The expander is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handle action in the provided background thread with the provided
     * parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Resources resources = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        AlarmManager.INTERVAL_DAY);
                // A null or empty filename skips loading and reports ERROR_LOADING through
                // BROADCAST_ERROR.
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The load counts as cancelled if onStartCommand set the flag, the loader
                    // reports cancellation, or an expander this instance built earlier was
                    // cancelled; any of these gives CANCELLED_LOADING even when a playlist was
                    // read.
                    if (! cancelled && (playlistLoader == null || ! playlistLoader.isCancelled())
                            && (playlistExpander == null || ! playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // This return skips the PLAYLIST_NOT_LOADED broadcast below, which is
                            // reached only when the load was not cancelled and gave no playlist.
                            return; // --------------- earliest normal exit --------------------
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return; // --------------- early error return ---------------------
                    }
                } else { // filename is null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; // --------------- early error return ---------------------
                }
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = Audio584335_PlaylistManager.currentPlaylist;
                // The current playlist must have been set by a load, an earlier expand or
                // setCurrentPlaylist; with none, the expand ends as ERROR_EXPANDING.
                if (sourcePlaylist != null) {
                    String id = null;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    Playlist playlist = null;

                    id = sourcePlaylist.id;
                    // All four ids must name string-array resources; a missing extra reads as 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "list" with the flag true saves after expanding; an empty
                    // filename never saves, whatever the flag.
                    boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel is checked here before any work, and again through the builder
                    // after build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return; // --------------- early error return ---------------------
                    } else if (sourcePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The new builder gets the source playlist's id and name; that same id
                            // goes into every error broadcast of this expand.
                            playlistExpander = new Playlist.Builder(id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The builder takes the current playlist's modes and owner;
                                // addTracks then receives the four resource arrays.
                                playlistExpander.loadMode = sourcePlaylist.loadMode;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                                playlist = playlistExpander.
                                        addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).
                                        build();
                            }
                        }
                    }
                    // A cancel during build discards the result even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return; // --------------- early error return ---------------------
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService is told first, then the playlist becomes current and
                        // is broadcast, then it is saved, so the save writes the expanded playlist
                        // and moves the status on to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio584335_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else { // playlist == null
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                    return; // --------------- normal exit -----------------------------
                } else { // sourcePlaylist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return; // --------------- early error return ---------------------
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written before the checks in savePlaylist; with no current playlist or
                // an empty filename the save ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent joins the worker queue, so
     * a cancel reaches a task that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then repeats the cancel for a loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Emits PLAYLIST_SAVED with the filename on success, or ERROR_SAVING through BROADCAST_ERROR
     * on a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save loader replaces the field, so from here cancel and onDestroy act on it;
        // onDestroy leaves it alone only while the status is still SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return; // --------------- early error return ---------------------
        }
        try {
            playlistLoader.save(this, filename);
            // SAVED is written only once save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first and then persisted with commit, which writes synchronously on the
     * worker thread, so once it returns, readStatus from any component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so every caller runs setStatus before this; a null filename
     * or id is left out rather than added as an extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
