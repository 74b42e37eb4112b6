/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records its status both in a volatile
 * field and in private shared preferences, so other components can poll progress through the
 * static readStatus helpers without binding to the service. Expand and save work on the static
 * mLoadedPlaylist, so a successful load, an expand or setLoadedPlaylist must come first. Cancel
 * intents are acted on in onStartCommand on the main thread, so they can flag the loader or
 * builder while a job is still running on the worker.
 */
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

public class Audio584337_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names share this prefix, which getActionPrefix exposes so receivers can
	 * match them; the extra keys below use a different prefix.
	 */
	private static final String PREFIX = "com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.";
	private static final String PREFS_NAME = "com.solrefen.offline.henzproduction.Audio584337.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS = "com.solrefen.offline.henzproduction.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.solrefen.offline.henzproduction.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.solrefen.offline.henzproduction.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrefen.offline.henzproduction.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrefen.offline.henzproduction.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Mirrors the last value passed to setStatus so broadcasts can report why an operation ended;
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker.
	 */
	private volatile PlaylistStatus mCurrentStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by the worker between steps of a load or
	 * expand.
	 */
	private volatile boolean mIsCancelled;
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.Builder mPlaylistBuilder;
	/**
	 * Static so the playlist outlives this service instance, which is torn down between requests;
	 * it lasts as long as the process.
	 */
	private static Playlist mLoadedPlaylist;
	
	public Audio584337_PlaylistManager()
	{
		super("Audio584337_PlaylistManager");
	}
	
	/**
	 * Max age 0 turns off the staleness check, which loadPlaylist applies only when the value is
	 * above zero; the one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio584337_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return PREFIX;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored something; the stored text must be a
	 * PlaylistStatus name, as setStatus writes it, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(
					preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last step committed even after the service
	 * has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return mLoadedPlaylist;
	}

	/**
	 * Returns null on stale, missing, unreadable, cancelled or failed loads. On cancel no status is
	 * set here, so it stays LOADING; a failure gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (mPlaylistLoader == null)
			return null;
		// Taken before the load, so age is measured from the start of loading.
		final long now = System.currentTimeMillis();
		try {
			mPlaylistLoader.load(this, file);
			// Check status first.
			if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.isFailed()) {
				// Example: timestamp 1000, now 5000 gives age 4000; with max age 3600 the playlist
				// is STALE, and a timestamp later than now gives a negative age, which is stale
				// too.
				long playlistAge = now - mPlaylistLoader.timestamp;
				// Discard if playlist is too old.
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Built only after the age check passes, so a stale file never reaches
				// AudioService.
				playlist = mPlaylistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Pass playlist to AudioService.
				AudioService.onPlaylistLoaded(playlist);
			} else if (mPlaylistLoader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException, of which it is a subclass, so a missing file gives
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename writes nothing and ends in ERROR_SAVING plus
		// an error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			// The field now holds a saving loader; onDestroy skips cancelling it while the status
			// is SAVING.
			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
			if (mPlaylistLoader == null) {
				return;
			}
			try {
				mPlaylistLoader.save(this, filename);
				// Success returns early, so the error broadcast below is reached only on invalid
				// input or an IOException.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				mBroadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				// Allow fall through to broadcast error.
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		// Report the error.
		broadcastError(filename, null);
	}

	/**
	 * Stores the current loading/expanding/saving status in the app's 
	 * shared preferences.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set before the preferences write, so broadcasts still see the new status
		// when preferences are unavailable.
		mCurrentStatus = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;
		editor.putString(KEY_STATUS, status.name());
		// commit writes synchronously on the worker, so readStatus sees the new value once
		// setStatus returns.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell which operation ended and how, for example CANCELLED_LOADING versus
		// ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, mCurrentStatus.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		mBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Replaces the playlist that later expand and save requests operate on.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		mLoadedPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained before any intent is handled, since every path in onHandleIntent may broadcast.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Written before the filename is checked, so isLoadingOrExpanding is true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default max reuse = one day
			long maxAgeMillisecs = intent.
					getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
			if (filename != null && !"".equals(filename)) {
				// Afterwards cancellation is checked from three sources: the flag, the loader, and
				// any builder left from an earlier expand in this instance.
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Abort here if cancel signalled.
				if (mIsCancelled || 
						(mPlaylistLoader != null && mPlaylistLoader.isCancelled()) || 
						(mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
					// Cancellation overrides whatever status loadPlaylist set, and only the error
					// broadcast is sent.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if ((loadedPlaylist != null)) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Updated only on success, so a failed load keeps the previous playlist
						// for expand and save.
						mLoadedPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						mBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, mCurrentStatus.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					mBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Reached for a null or empty filename; no load is attempted.
				setStatus(PlaylistStatus.ERROR_LOADING);
				// Report the error.
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand works on the shared static playlist, not on anything carried in the intent.
			Playlist playlist = mLoadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistID = playlist.id;
			// Each of the four IDs must name a string array resource; a missing extra yields 0,
			// which is not a valid resource ID.
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because "".equals(null) is false; savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = 
					(!"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			// Check if cancel has been signalled.
			if (mIsCancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			// Do the actual playlist expansion.
			else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					mPlaylistBuilder = 
							new Playlist.Builder(playlist.id, playlist.name);
					if (mPlaylistBuilder != null) {
						// Read as files, titles, descriptions and track types and passed to
						// addTracks in that order.
						String[] filePaths = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						// Carry the source playlist's values over to the expanded one.
						mPlaylistBuilder.loadMode = playlist.loadMode;
						mPlaylistBuilder.shuffleMode = playlist.shuffleMode;
						mPlaylistBuilder.repeatMode = playlist.repeatMode;
						mPlaylistBuilder.ownerClassName = playlist.ownerClassName;
						expandedPlaylist =
									mPlaylistBuilder.addTracks(filePaths, titles, 
									descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during the build leaves a partial playlist; drop it.
			if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before receivers hear of it.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// Send broadcast that we're done.
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes
					// the expanded version.
					mLoadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					mBroadcastManager.sendBroadcast(broadcastIntent);
				}
				// If we need to save it too, then do so.
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast, so the status moves EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Report the error.
				broadcastError(null, playlistID);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again for valid input, or ERROR_SAVING for invalid input.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(mLoadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, so a cancel reaches the loader or
		// builder the worker is using right away; the intent still goes to super and is queued,
		// where onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				mIsCancelled = true;
				if (mPlaylistLoader != null) {
					mPlaylistLoader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
				}
				if (mPlaylistBuilder != null) {
					mPlaylistBuilder.cancel();
				}
				// Stopping leads to onDestroy, which cancels any builder that is still running or
				// pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Skipped while SAVING so a save in progress is not cancelled; a running or pending load
		// is stopped through stopMode.
		if (mCurrentStatus != PlaylistStatus.SAVING && mPlaylistLoader != null) {
			if (mPlaylistLoader.isRunning() || mPlaylistLoader.isPending()) {
				// Stop the current load or save.
				mPlaylistLoader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;	
			}
		}
		// Cancelled if running or pending, whatever the status.
		if (mPlaylistBuilder != null) {
			if (mPlaylistBuilder.isRunning() || mPlaylistBuilder.isPending()) {
				mPlaylistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
}
