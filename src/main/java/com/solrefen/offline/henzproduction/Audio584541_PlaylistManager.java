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
 * <em>Audio584541_PlaylistManager</em> provides static methods and constants to make it simple
 * to perform the actions on playlists that this class supports.
 * 
 * @see Playlist
 */
public class Audio584541_PlaylistManager extends IntentService {
	/**
	 * The action prefix to prepend to all actions that this class
	 * supports.
	 */
	private static final String ACTION_PREFIX =
			"com.solrefen.offline.sampleapp" + ".Audio584541." //$NON-NLS-1$ //$NON-NLS-2$
			+ "PlaylistManager";

	/**
	 * The prefix to prepend to all extras that this class supports.
	 */
	private static final String EXTRA_PREFIX =
			"com.solrefen.offline.sampleapp" + ".PlaylistManager"; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * <em>Action</em> for loading a {@link Playlist} from the local file system.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD"; //$NON-NLS-1$

	/**
	 * <em>Action</em> for saving the current {@link Playlist} to a file the local
	 * file system.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE"; //$NON-NLS-1$

	/**
	 * <em>Action</em> for expanding the current {@link Playlist} with tracks
	 * taken from string-array resources.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND"; //$NON-NLS-1$

	/**
	 * <em>Action</em> for cancelling any long-running operations
	 * performed by this service.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL"; //$NON-NLS-1$

	/**
	 * <em>Broadcast action</em> that gets sent when this service has successfully 
	 * loaded a <strong>Playlist</strong>.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

	/**
	 * Another <em>broadcast action</em> that gets sent when this service has 
	 * <strong>not</strong> successfully loaded a <strong>Playlist</strong>.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

	/**
	 * <em>Broadcast action</em> that gets sent when this service has successfully 
	 * expanded a <strong>Playlist</strong>.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

	/**
	 * <em>Broadcast action</em> that gets sent when this service has successfully 
	 * saved a <strong>Playlist</strong> to the local file system.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	/**
	 * <em>Broadcast action</em> that gets sent when this service has detected 
	 * any error.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR"; //$NON-NLS-1$

	/**
	 * <em>Extra</em> identifying the filename of the <strong>Playlist</strong> for 
	 * this Intent. Loading and saving both require this extra to tell the service 
	 * which file to use.
	 */
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + ".extra.FILENAME"; //$NON-NLS-1$

	/**
	 * <em>Extra</em> identifying the maximum age, in milliseconds, of a 
	 * <strong>Playlist</strong> before it is considered "stale" for the purposes of this
	 * service. For example, if you specify &quot;3600000&quot;, the service
	 * will not load the requested Playlist if it is more than one hour old.
	 * A value of zero or less disables this check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

	/**
	 * <em>Extra</em> carrying the identifier of a <strong>Playlist</strong>.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".extra.PLAYLIST_ID"; //$NON-NLS-1$

	/**
	 * <em>Extra</em> carrying the name of this service's status.
	 */
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS"; //$NON-NLS-1$

	/**
	 * <em>Extra</em> used with {@link #ACTION_EXPAND} to control 
	 * whether or not to save the {@link Playlist}  after {@link #ACTION_EXPAND})ing it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	/**
	 * <em>Extra</em> used with {@link #ACTION_EXPAND} to provide an 
	 * integer representing the resource ID of a string array that contains
	 * the track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + ".extra.TITLES_RES_ID"; //$NON-NLS-1$

	/**
	 * Identical to {@link #EXTRA_TITLES_RES_ID} except that
	 * it provides the file names and not the titles.
	 */
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + ".extra.FILES_RES_ID"; //$NON-NLS-1$

	/**
	 * Identical to {@link #EXTRA_TITLES_RES_ID} except that
	 * it provides the description strings.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

	/**
	 * Identical to {@link #EXTRA_TITLES_RES_ID} except that
	 * it provides the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

	/**
	 * Returns the common prefix that is prepended to actions for this
	 * service and its broadcasts.
	 */
	public static String getActionPrefix() {
		// The trailing dot lets a caller match every action and broadcast name, since each is
		// built as ACTION_PREFIX plus ".action." or ".broadcast.". Extras use EXTRA_PREFIX and do
		// not match.
		return ACTION_PREFIX + ".";
	}

	/**
	 * Creates a new LOAD {@link Intent} for this service with the specified filename
	 * and a max age of zero.
	 * 
	 * @param context An instance of {@link Context} to create the intent with (required).
	 * @param filename The filename for the intent (required).
	 * @return A new intent with the specified parameters described in this method.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent playlistIntent = new Intent(ACTION_LOAD,
				null, context, Audio584541_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		// The cast matters: onHandleIntent reads this with getLongExtra, which returns its default
		// for an int extra. That default is a 24-hour limit, not the disabled check that 0 gives.
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return playlistIntent;
	}

	/**
	 * An instance of {@link Playlist.PlaylistLoader} for loading and saving playlists.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * An instance of {@link Playlist.Builder} for expanding playlists.
	 */
	private volatile Playlist.Builder playlistExpander;

	/**
	 * An instance of {@link Playlist} representing the current
	 * playlist, if any.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Current status of this service.
	 */
	private volatile PlaylistStatus status;

	/**
	 * <code>true</code> if this service was cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Pre-allocated default Broadcast Manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Default constructor.
	 */
	public Audio584541_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio584541_PlaylistManager");
		// Starts at UNKNOWN, the same value readStatus returns when nothing has been stored.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Loads a new instance of {@link Playlist} from the local file system.
	 * 
	 * @param filename The full path and filename of an existing <code>Playlist</code>
	 *            previously saved to the local file system (required).
	 * @param maxAgeMillis The maximum age in milliseconds of the stored playlist. If it
	 *            is older, it is considered stale and will not be loaded. Zero or less
	 *            disables this check.
	 * @return An instance of <code>Playlist</code> loaded from the specified 
	 *            file. <code>null</code> is returned in the event of an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The field is replaced on every load, so a cancel in onStartCommand or onDestroy reaches
		// the most recent task.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The age is measured from when the read began, not when it ended.
				final long start = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancel writes no status here; the caller reports it. A failure is ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: start 10,000,000 and timestamp 6,000,000 give an age of 4,000,000 ms.
				// That is older than a limit of 3,600,000, so the playlist is stale.
				final long ageMillis = (start - playlistLoader.timestamp);
				// When the check is enabled, a timestamp later than start (negative age) also
				// counts as stale. A limit of zero or less skips both tests.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					writeStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				// FRESH is stored before AudioService is notified.
				writeStatus(PlaylistStatus.FRESH);		
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its clause must come
				// first to get its own status.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on every path except a fresh, successful read.
		return playlist;
	}

	/**
	 * Returns the current status of this service. 
	 * 
	 * @param context The required instance of {@link ContextWrapper} to use to 
	 *                  lookup the current status.
	 * @return One of the <code>PlaylistStatus</code> values.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		// The file name (ACTION_PREFIX) and key "STATUS" must match writeStatus, or the status
		// stored there is never seen.
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a current
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", status.name()));
			}
		}
		return status;
	}

	/**
	 * Sets the current playlist. This static method may be useful for 
	 * setting the playlist when your app first starts.
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives this service instance and is shared by
		// every caller in the process.
		currentPlaylist = playlist;
	}

	/**
	 * Saves a <code>Playlist</code> with the specified filename to the local file system.
	 * 
	 * @param playlist The <code>Playlist</code> to save.
	 * @param filename The required filename to pass to
	 *            {@link Playlist.PlaylistLoader#save(android.content.Context, String)}.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A save with no current playlist, or with a null or empty filename, writes nothing and
		// reports ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			// SAVING must be stored before the task is replaced. While the status is SAVING,
			// onDestroy leaves playlistLoader running.
			writeStatus(PlaylistStatus.SAVING);
		}
		// This replaces the load task in the same field, so a cancel request during the save acts
		// on this task.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			// SAVED is stored before the broadcast, so receivers that call readStatus see it.
			writeStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores a value to indicate the service's current status.
	 * 
	 * @param newStatus The new status.
	 */
	private void writeStatus(final PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it to report the status.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the value is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error using the specified filename, playlist ID and current status.
	 * 
	 * @param filename An optional filename.
	 * @param playlistId The playlist ID for which the error occured.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is now, so every caller writes its status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Extras that are null are left out. Receivers then get null from getStringExtra.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gets the current instance of {@link Playlist} that is loaded
	 * through this service.
	 * 
	 * @return The <strong>Playlist</strong> or <code>null</code> if an error occured
	 *           or if it has not yet been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A utility method that returns <code>true</code> if a currently-executing
	 * {@link Audio584541_PlaylistManager} is currently in the process of expanding a playlist.
	 * 
	 * @param context A required instance of {@link ContextWrapper} you must pass to this method 
	 *                    to read the current status using {@link #readStatus(ContextWrapper)}.
	 * @return <code>true</code> if this service is currently EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// This reads the last committed value. It is not cleared when the service stops.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A utility method that returns <code>true</code> if a currently-executing
	 * {@link Audio584541_PlaylistManager}  is currently in the process of loading or expanding a playlist.
	 * 
	 * @param context A required instance of {@link ContextWrapper} you must pass to this method 
	 *                    to read the current status using {@link #readStatus(ContextWrapper)}.
	 * @return <code>true</code> if this service is currently in LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A utility method that returns <code>true</code> if a currently-executing
	 * {@link Audio584541_PlaylistManager} is currently in the process of saving or expanding a playlist.
	 * 
	 * @param context A required instance of {@link ContextWrapper} you must pass to this method 
	 *                    to read the current status using {@link #readStatus(ContextWrapper)}.
	 * @return <code>true</code> if this service is currently in SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here; a pending or running load or expansion is.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && 
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is missing or
				// not a long. createLoadIntent always supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancel flag turns the result into CANCELLED_LOADING, even if a playlist was
				// read. The current playlist is then left unchanged.
				if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
						((playlistExpander == null) || !playlistExpander.isCancelled())) {	
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after a successful load that
							// was not cancelled.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}	
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// This takes a snapshot of the static field, so a reassignment during the build
				// does not change the source playlist.
				final Playlist prevPlaylist = currentPlaylist;
				// Expanding requires a playlist from an earlier load or from setCurrentPlaylist.
				if (prevPlaylist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final Playlist expandedPlaylist;
				final String playlistId = prevPlaylist.id;
				// Each ID defaults to 0 when its extra is missing. getStringArray throws
				// Resources.NotFoundException for an ID that does not exist, so all four extras
				// are needed.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than "". A missing filename passes
				// this test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources resources = null;
			
				// The cancel flag is checked only once, before building. A later cancel is seen
				// through the builder.
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					expandedPlaylist = null;
					return;
				} else if (prevPlaylist != null && 
					(resources = getResources()) != null) {	
					// Storing the builder in the field lets onStartCommand and onDestroy cancel
					// it. It starts from the previous id and name, and the other metadata is
					// copied below.
					playlistExpander = new Playlist.Builder(prevPlaylist.id, prevPlaylist.name);
					if (playlistExpander != null) {
						final String[] files =
							resources.getStringArray(filesResId);
						final String[] titles =
							resources.getStringArray(titlesResId);
						final String[] descriptions =
							resources.getStringArray(descriptionsResId);
						final String[] trackTypes =
							resources.getStringArray(trackTypesResId);
						playlistExpander.loadMode = prevPlaylist.loadMode;
						playlistExpander.shuffleMode = prevPlaylist.shuffleMode;
						playlistExpander.repeatMode = prevPlaylist.repeatMode;
						playlistExpander.ownerClassName = prevPlaylist.ownerClassName;
						expandedPlaylist = playlistExpander.addTracks(files, titles,
								descriptions, trackTypes)
								.build();
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			
				// A builder cancelled during the build leaves the current playlist unchanged.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						// EXPANDED is stored before AudioService is notified and before the
						// broadcast.
						writeStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is swapped before the broadcast is sent, so receivers
							// calling getCurrentPlaylist see the expanded one.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save comes after the EXPANDED broadcast, and its SAVING/SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current when the intent is handled, not when it
				// was sent.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This must run here because onStartCommand runs on the main thread. In
			// onHandleIntent, a CANCEL would only be handled after the work queued ahead of it
			// finished.
			if (action != null && ACTION_CANCEL.equals(action)) {
				// A cancellation was requested: stop any running load or expansion.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued by the superclass and reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
