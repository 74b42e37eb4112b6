/*
 * Shows a list of audio tracks with player controls and drives a separately running AudioService
 * through the binder reference and start-service intents, while AudioCacheService, when bound,
 * reports download state for each row. The playlist is either built at once from resource arrays
 * or requested from Audio584337_PlaylistManager, which loads, expands or saves a JSON file and
 * answers with local broadcasts that PlaylistManagerReceiver turns into UI updates. onStart binds
 * the player and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * broadcasts update the screen only between those calls. Most UI updates are gated by
 * isPlaylistActive, which is true when the service holds a playlist that isSame as this
 * activity's. Shuffle and repeat modes persist in shared preferences and are pushed to both the
 * local and the service playlist.
 */
package com.solrefen.offline.henzproduction;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The View click listener serves the transport and mode buttons, and the two PlaylistAdapter
 * interfaces receive row taps and row context-menu requests from the adapter that
 * refreshPlaylistView creates with this activity as both listeners.
 */
public class Audio584337 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener
{
	/**
	 * Receiver for actions sent by AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the intent action. Every action is dropped first unless isPlaylistActive
		 * holds, so state, position and title broadcasts about a playlist other than this
		 * activity's never reach the controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!Audio584337.this.isPlaylistActive())
			{
				// We're not managing something that requires UI updates now.
				return;
			}

			// STATE_CHANGED carries the state as an enum constant name. PlaybackState.valueOf
			// throws IllegalArgumentException for a name the enum lacks, and NullPointerException
			// when the extra is missing.
			if ("com.solrefen.offline.henzproduction.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.solrefen.offline.henzproduction.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.solrefen.offline.henzproduction.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateString);

				// Stopped and Paused leave the play button showing, while Preparing and Playing
				// ask for the pause button. updatePlayPauseVisibility additionally requires the
				// playlist to be active. Paused is the one state that starts the blinking
				// current-time display; every other listed state stops it.
				switch (state)
				{
					case Stopped:
					{
						// Reset progress and times.
						if (Audio584337.this.seekBar == null)
						{
							// seekBar is set to null in onStop, so a Stopped broadcast arriving
							// after a restart looks the view up again before resetting it to 0.
							Audio584337.this.seekBar =
								Audio584337.this.findViewById(R.id.seekbar);
						}
						if (Audio584337.this.seekBar != null)
						{
							Audio584337.this.seekBar.setProgress(0);
						}

						Audio584337.this.setCurrentTimeText("0:00");
						Audio584337.this.updatePlayPauseVisibility(false);
						Audio584337.this.stopBlinking();

						// The no_track label is left untouched; any other title is blanked.
						// setTrackTitle also writes the blank into statusText, which
						// onSaveInstanceState stores.
						if (    (Audio584337.this.statusText != null) &&
							    (!Audio584337.this.statusText.equals(getString(R.string.no_track))) )
						{
							// Clear the now-playing text while nothing is playing.
							Audio584337.this.setTrackTitle("");
						}
						break;
					}

					case Preparing:
					{
						Audio584337.this.updatePlayPauseVisibility(true);
						Audio584337.this.stopBlinking();

						// Reset the seekbar position and time views.
						if (Audio584337.this.audioService != null)
						{
							// The title is read from the service directly instead of waiting for a
							// NOW_PLAYING_TEXT_CHANGED broadcast, so the new track's text appears
							// as soon as preparation begins.
							Audio584337.this.setTrackTitle(Audio584337.this.audioService.getNowPlayingText());
						}
						if (Audio584337.this.seekBar != null)
						{
							Audio584337.this.seekBar.setProgress(0);
						}
						Audio584337.this.setCurrentTimeText("0:00");
						break;
					}

					case Playing:
					{
						// setUpPlayerControls reads the duration and position again and, when the
						// service reports playing, posts progressUpdater, which keeps the seek bar
						// moving once a second.
						Audio584337.this.setUpPlayerControls();
						Audio584337.this.updatePlayPauseVisibility(true);
						Audio584337.this.stopBlinking();
						break;
					}

					case Paused:
					{
						Audio584337.this.updatePlayPauseVisibility(false);
						Audio584337.this.startBlinking();
						break;
					}

					default:
						break;
				}

				// Update colors on the "currently playing" item.
				RecyclerView.Adapter adapter = Audio584337.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.solrefen.offline.henzproduction.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio584337.this.seekBar != null)
				{
					// The position uses the same units as the seek bar's maximum, which
					// setUpPlayerControls sets from the service's duration. A missing extra falls
					// back to 0 and moves the bar to its start.
					int seekPosition = intent.getIntExtra("com.solrefen.offline.henzproduction.extra.SEEK_POSITION", 0);
					Audio584337.this.seekBar.setProgress(seekPosition);
					Audio584337.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.solrefen.offline.henzproduction.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty or missing text becomes the no_track label. Non-empty text is instead
				// blanked while the service is Stopped and a real title is on screen, mirroring
				// the Stopped branch above so a stopped player does not show a stale title.
				String text = intent.getStringExtra("com.solrefen.offline.henzproduction.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (    (Audio584337.this.audioService != null) &&
						    (Audio584337.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
						    (Audio584337.this.statusText != null) &&
						    (!Audio584337.this.statusText.equals(getString(R.string.no_track))) )
					{
						// Clear the now-playing text while nothing is playing.
						text = "";
					}
				}
				Audio584337.this.setTrackTitle(text);
			}
			else if ("com.solrefen.offline.henzproduction.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.solrefen.offline.henzproduction.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; a broadcast without a message leaves
				// the current title in place.
				String errorMessage = intent.getStringExtra("com.solrefen.offline.henzproduction.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					Audio584337.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receiver for actions sent by AudioCacheService.
	 */
	@SuppressWarnings("unused")
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receiver for actions sent by SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.solrefen.offline.henzproduction.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.solrefen.offline.henzproduction.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receiver for actions sent by PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// toUpdate is computed before this.playlist is replaced, so it compares the service's
			// playlist with the playlist this activity held before the load finished.
			if ("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the loaded playlist to AudioService if it has none or already plays this one.
				boolean toUpdate = false;
				if (    (Audio584337.this.audioService != null) &&
					    ((Audio584337.this.audioService.getPlaylist() == null) ||
					     (Audio584337.this.audioService.getPlaylist().isSame(Audio584337.this.playlist))) )
				{
					toUpdate = true;
				}

				// The modes stored in preferences overwrite whatever shuffle and repeat modes the
				// loaded playlist carries, so the user's current choice wins over the file.
				Playlist.RepeatMode mode = Audio584337.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio584337.this.getShuffleMode();

				// The manager hands the playlist over through a static slot rather than the
				// broadcast's extras. If that slot is null, nothing is replaced and the screen
				// keeps its earlier list.
				Playlist loadedPlaylist = Audio584337_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					Audio584337.this.playlist = loadedPlaylist;
					Audio584337.this.playlist.repeatMode = mode;
					Audio584337.this.playlist.shuffleMode = shuffleMode;
					// syncWithServicePlaylist moves the service's current index and playback state
					// onto the freshly loaded instance and gives it to the service, unless the
					// service is playing a different playlist.
					Audio584337.this.syncWithServicePlaylist(Audio584337.this.playlist);

					Audio584337.this.refreshPlaylistView();
					Audio584337.this.updateModeIcons();

					// Save the loaded playlist.
					Audio584337.this.savePlaylistToFile();

					if (toUpdate)
					{
						Audio584337.this.audioService.setPlaylist(
							Audio584337.this.playlist);
						Audio584337.this.audioService.startPosition = 0;
					}

					// Update play/pause button and seek bar based on the new playlist.
					Audio584337.this.setUpPlayerControls();

					if (Audio584337.this.audioService != null)
					{
						// setUpPlayerControls does not start blinking itself, so a service that is
						// paused on this playlist needs the blink restarted here after the
						// controls are rebuilt.
						if (    Audio584337.this.isPlaylistActive() &&
							    (Audio584337.this.audioService.getState() == AudioService.PlaybackState.Paused) )
						{
							Audio584337.this.startBlinking();
						}
					}
				}
			}
			else if ("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports that no saved playlist was loaded, the list is produced
				// by expansion instead, which also starts the refresh progress indicator.
				Audio584337.this.requestPlaylistExpansion();
			}
			else if ("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Hand the expanded playlist to AudioService if it has none or already plays this one.
				boolean toUpdate = false;
				// This handles the result the same way as PLAYLIST_LOADED, except that it does not
				// write the file again, because requestPlaylistExpansion already asked the manager
				// to save after expanding. The refresh indicator is hidden even when the slot held
				// no playlist.
				if (    (Audio584337.this.audioService != null) &&
					    ((Audio584337.this.audioService.getPlaylist() == null) ||
					     (Audio584337.this.audioService.getPlaylist().isSame(Audio584337.this.playlist))) )
				{
					toUpdate = true;
				}

				Playlist.RepeatMode mode = Audio584337.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio584337.this.getShuffleMode();

				Playlist loadedPlaylist = Audio584337_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					Audio584337.this.playlist = loadedPlaylist;
					Audio584337.this.playlist.repeatMode = mode;
					Audio584337.this.playlist.shuffleMode = shuffleMode;
					Audio584337.this.syncWithServicePlaylist(Audio584337.this.playlist);

					Audio584337.this.refreshPlaylistView();
					Audio584337.this.updateModeIcons();

					if (toUpdate)
					{
						Audio584337.this.audioService.setPlaylist(
							Audio584337.this.playlist);

						Audio584337.this.audioService.startPosition = 0;
					}
				}

				Audio584337.this.hideRefreshProgress();
			}
			else if ("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is an enum constant name. Only ERROR_EXPANDING ends the refresh
				// indicator; a broadcast without the extra is ignored.
				String statusString = intent.getStringExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
							Audio584337.this.hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							// Nothing to do here.
							break;
					}
				}
			}
		}
	}

	// Synchronizes the cache states of the playlist's items with the player and the network.
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * The activity whose playlist and services the task reads. doInBackground dereferences it
		 * on the worker thread, so it has to be assigned before execute is called.
		 */
		Audio584337 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Object... unused)
		{
			// The result is true when any cache entry was changed, and onPostExecute redraws the
			// list only then. With the player bound, the pass reconciles downloaded files, starts
			// queued downloads and moves play marks to the service's current track. Without the
			// player, it only reconciles downloaded files.
			boolean changedViews = false;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean networkOnline = NetworkUtils.isOnline();
				boolean wifiOnline = NetworkUtils.isWifiConnected();

				if (activity.audioService != null)
				{
					// AudioService is controlling the playlist.
					boolean isLoadedPlaylist =
						activity.playlist.isSame(activity.audioService.getPlaylist());

					// Until a loaded playlist is confirmed, currItem stays the empty item.
					// itemIsCurrItem is used only together with isLoadedPlaylist, so the empty
					// placeholder never selects a row.
					AudioItem currItem = AudioItem.empty();
					if (isLoadedPlaylist)
					{
						currItem = activity.audioService.getCurrentItem();
					}

					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; i++)
					{
						// Cancellation is checked before each item so that cancelling from onStop
						// ends the loop early. A cancelled task then has its result passed to
						// onCancelled instead of onPostExecute.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String itemFileName = item.uri;
						boolean itemIsCurrItem = item.sameAs(currItem);

						// Items without a cache entry skip reconciliation but can still receive a
						// play state below. A downloaded flag without a file clears the flag. A
						// DOWNLOADED state without the flag becomes cached if the file exists, and
						// NONE otherwise.
						if (activity.cacheService.hasItem(itemFileName))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(itemFileName);
							if (cacheItem.downloaded)
							{
								// exists is false whenever the network is offline, even with the
								// file on disk, so going offline marks every downloaded item as
								// not downloaded.
								boolean exists = (networkOnline && activity.cacheFileExists(cacheItem.localPath));
								if (!exists)
								{
									activity.cacheService.setItemCached(itemFileName, false);
									changedViews = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = (networkOnline && activity.cacheFileExists(cacheItem.localPath));
								if (exists)
								{
									activity.cacheService.setItemCached(itemFileName, true);
								}
								else
								{
									activity.cacheService.setItemStatus(itemFileName, CacheItem.CacheState.NONE);
								}
								changedViews = true;
							}

							CacheItem.CacheState currState = cacheItem.state;
							if (wifiOnline && (currState == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && (!item.source.isLiveStream()))
								{
									// Start the download that was queued while not on WiFi.
									activity.cacheService.download(item.uri);
								}
							}
							else if ((currState == CacheItem.CacheState.PLAYING) ||
								       (currState == CacheItem.CacheState.STREAMING))
							{
								// Any PLAYING or STREAMING mark that is not on the service's
								// current track becomes STOPPED.
								if (    (!isLoadedPlaylist) || (isLoadedPlaylist && (!itemIsCurrItem)) )
								{
									// Reset the state of an item that is no longer playing.
									activity.cacheService.setItemStatus(itemFileName, CacheItem.CacheState.STOPPED);
									changedViews = true;
								}
							}
						}

						// The service's current item takes its state from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused. In any other player state,
						// continue leaves that item's cache state unchanged. This also runs for
						// items that have no cache entry.
						if (isLoadedPlaylist && itemIsCurrItem)
						{
							CacheItem.CacheState nextState = CacheItem.CacheState.NONE;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									nextState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									nextState = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused())
							{
								nextState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								// Player is not in a "playing" state.
								continue;
							}
							activity.cacheService.setItemStatus(itemFileName, nextState);
							changedViews = true;
						}
					}
				}
				else
				{
					// AudioService is not controlling the playlist.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String itemFileName = item.uri;

						if (activity.cacheService.hasItem(itemFileName))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(itemFileName);
							if (cacheItem.downloaded)
							{
								boolean exists = (networkOnline && activity.cacheFileExists(cacheItem.localPath));
								if (!exists)
								{
									activity.cacheService.setItemCached(itemFileName, false);
									changedViews = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = (networkOnline && activity.cacheFileExists(cacheItem.localPath));
								if (exists)
								{
									activity.cacheService.setItemCached(itemFileName, true);
								}
								else
								{
									activity.cacheService.setItemStatus(itemFileName, CacheItem.CacheState.NONE);
								}
								changedViews = true;
							}
						}
					}
				}
			}
			return new Boolean(changedViews);
		}

		@Override
		protected void onPostExecute(Boolean changedViews)
		{
			// A task cancelled after its background work finished still reaches this method, so
			// the check prevents a redraw after onStop has released the screen.
			if (!isCancelled())
			{
				if (changedViews && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static boolean ready = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether up-navigation
	 * is possible.
	 */
	private static AndromoActivity.ParentNavigator sParentNavigator = new AndromoActivity.ParentNavigator();

	// Text shown as the track title.
	private String statusText;

	// Toolbar swatch color.
	private int toolbarColor;

	// Reference to the service; it runs independently of this activity.
	private AudioService audioService = null;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;

	// Reference to the download/cache service.
	private AudioCacheService cacheService = null;
	/**
	 * Set once the cache service connects and cleared on disconnect; cacheService keeps its last
	 * reference after a disconnect.
	 */
	private boolean cacheBound = false;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;

	private View trackInfoView;

	/**
	 * -1 means no ringtone request is in flight. Otherwise it holds the menu group, 1 for
	 * ringtone, 2 for notification or 3 for alarm, which also serves as the permission request
	 * code. pendingTrackIndex holds the playlist index of the chosen track.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Created on first use by showToast and reused, so a new mode message replaces the previous
	 * text on the same Toast.
	 */
	private Toast toast = null;

	/**
	 * On connection the service is told which cache data file to use and then given the older
	 * per-activity file name through mergeAndDelete. A disconnect clears the bound flag and
	 * pendingLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio584337_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// Progress bar.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * bindRequested is set when bindService is called and serviceBound once the connection
	 * arrives. Together they keep onStart from binding twice and let onStop unbind while a bind is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean paused;

	/**
	 * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
	 * replays it. It is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists; when false, onCreateOptionsMenu removes the refresh menu
	 * item.
	 */
	private boolean needRefreshAction;
	/**
	 * Computed from the track type and file arrays; it decides between building the list from
	 * resources and using the playlist manager, and onStop and onRestart act only when it is true.
	 */
	private boolean playlistExpandable;

	/**
	 * Replaced by PlaylistManagerReceiver when a load or expansion finishes, and by the service's
	 * own instance in playerConnection when both are the same playlist. It stays null until the
	 * first load for expandable playlists.
	 */
	private Playlist playlist;

	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;

	private CacheListener pendingLoader;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean autoplayPending;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 for none. playerConnection or
	 * refreshPlaylistView consumes it, whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	// The refresh item of the options menu, once it has been created.
	private MenuItem refreshItem;

	/**
	 * Resolved once in onCreate and used for the fallback share text.
	 */
	int appNameResId = -1;

	/**
	 * Contents of the track info dialog (id 2); they are saved in the instance state and restored
	 * in onCreate, so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Address of the last stream whose status lookup returned no info. hasChangedHtml uses it to
	 * skip a repeat lookup for that same address. It is saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 shows track info; the dialog's OK and cancel handlers clear it. It
	 * decides whether onPrepareDialog, refreshTrackInfo and onSaveInstanceState touch the dialog's
	 * views.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The running info lookup, cancelled by the progress dialog's cancel handler and by onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable so that, after recreation,
	 * preparing dialog 3 again can restart the lookup.
	 */
	AudioItem pendingItem;

	// Blinks the current time while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each call flips currentTimeView between visible and invisible, and blinkOn holds the
			// phase for the next call. stopBlinking forces the view visible because the toggle can
			// stop in its invisible phase.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	// Progress bar updater.
	private final Handler handler = new Handler();
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater reposts itself every 1000 ms on the seek bar only while the service
			// reports playing, so the chain ends by itself once playback pauses or stops.
			if (audioService != null)
			{
				if (Audio584337.this.seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position. ProgressBar clamps
					// setProgress(-1) to the bar's minimum, and the text shows 0:00.
					if (position != -1)
					{
						Audio584337.this.seekBar.setProgress(position);
						Audio584337.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						Audio584337.this.seekBar.setProgress(position);
						Audio584337.this.setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						Audio584337.this.seekBar.postDelayed(Audio584337.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Invoked by Android OS when activity is created for the first time.
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: controls are inflated and wired first, then the RecyclerView is set up,
		// then bundle state is restored, and only then is the playlist source chosen. Binding to
		// the player waits for onStart.
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio584337_activity_title);

		// The stub is inflated once here. setInflatedId(View.NO_ID) keeps whatever
		// id the root of the inflated layout has.
		ViewStub musicControlStub = findViewById(R.id.music_controls);
		if (musicControlStub != null)
		{
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(View.NO_ID);

			View musicControlsView = musicControlStub.inflate();
			if (musicControlsView == null)
			{
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are looked up lazily here and in updatePlayPauseVisibility,
		// and whichever runs first caches them.
		if (this.playButton == null)
		{
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// Several methods use recyclerView without a null check, so the layout has to contain
		// R.id.recycler.
		this.recyclerView = findViewById(R.id.recycler);

		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appNameResId == -1)
		{
			this.appNameResId = AppInfo.getAppNameResId(this);
		}

		// Restore any data that was put into a saved Bundle.
		boolean hasTrackInfoData = false;
		// hasTrackInfoData is true when the info dialog was showing or a lookup was in flight. It
		// later makes loadPlaylist receive a maximum age of 0 instead of a day.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasTrackInfoData = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				hasTrackInfoData = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");

			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Honor autoplay parameters if they exist.
		Intent intent = getIntent();
		if (intent != null)
		{
			// The default of -1 means no autoplay; the index is stored and played once the service
			// connects or the playlist view refreshes.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoplayPending = false;

		// When the manager is already loading or expanding, no new request is sent; the result
		// arrives as a broadcast once onStart registers PlaylistManagerReceiver. The flags are
		// computed here only on a fresh start, because after recreation the bundle values are
		// kept.
		if (Audio584337_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio584337_track_types, R.array.Audio584337_track_files);
			}

			// Expansion is the slow network case, so the refresh indicator is shown, or deferred
			// through startProgressWhenReady if the menu does not exist yet.
			if (Audio584337_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		else
		{
			this.playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio584337_track_types, R.array.Audio584337_track_files);

			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;

				// Accept a saved playlist up to a day old, unless track info is being restored.
				long loadTime = 0L;
				if ((!this.showingTrackInfo) && (!hasTrackInfoData))
				{
					loadTime = AlarmManager.INTERVAL_DAY;
				}
				// Example: a fresh start with no dialog state passes AlarmManager.INTERVAL_DAY,
				// 86,400,000 ms, while a restart that restores the info dialog passes 0L.
				loadPlaylist(loadTime);
			}
			else
			{
				// Build the playlist from the resources now and update the UI.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio584337/playlist_1023205_647135_584337";
				builder = builder.fromResources(this, R.array.Audio584337_track_files,
					R.array.Audio584337_track_titles, R.array.Audio584337_track_descriptions,
					R.array.Audio584337_track_types);

				// The modes come from preferences through getShuffleMode and getRepeatMode, so the
				// resource-built list starts with the user's last saved choices.
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				this.playlist = builder.build();
				refreshPlaylistView();
			}
		}

		// This affects which audio volume slider appears on
		// the screen when the volume buttons are pressed.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads a content ad into the layout's ad container; onDelayedAdLoad repeats the same call
		// later.
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// Retrieve the device's display rotation.
		Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
		// calls it again with the real toolbar text color.
		applyThemeColors(-1);
	}

	/**
	 * -1 selects the toolbar theme's foreground color. When the theme attribute resolves to 0,
	 * defaultIconColor keeps its previous value. defaultIconColor paints play, pause, prev, next,
	 * title and times, and iconTint, the theme's secondary color, paints the shuffle and repeat
	 * indicators in their off state.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1)
		{
			int toolbarTextTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTextTheme != 0)
			{
				this.defaultIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarTextTheme));
			}
		}
		else
		{
			this.defaultIconColor = toolbarTextColor;
		}

		this.iconTint = this.defaultIconColor;
		int toolbarTextTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTextTheme != 0)
		{
			this.iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTextTheme), this.defaultIconColor);
		}

		ImageView playButtonImage = findViewById(R.id.play);
		if (playButtonImage != null)
		{
			playButtonImage.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonImage = findViewById(R.id.pause);
		if (pauseButtonImage != null)
		{
			pauseButtonImage.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.defaultIconColor);
		}

		TextView currTime = findViewById(R.id.time_current);
		if (currTime != null)
		{
			currTime.setTextColor(this.defaultIconColor);
		}

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(this.defaultIconColor);
		}
	}

	// Colors of the player controls.
	private int defaultIconColor = -536870913;
	/**
	 * Off-state color for the shuffle and repeat indicators, recomputed by applyThemeColors; the
	 * on state uses defaultIconColor.
	 */
	private int iconTint = -536870913;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio584337_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.parent_activity_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentNavigator.canNavigateUp(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int viewId = view.getId();

		if (viewId == R.id.play)
		{
			if (this.audioService != null)
			{
				// Begin or resume playback.
				this.audioService.setPlaylist(this.playlist);

				// startPosition 0 makes playback begin at the start of the track rather than at a
				// remembered offset.
				this.audioService.startPosition = 0;

				Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
				// With a null playlist the index sent is 0; otherwise it is whatever the playlist
				// reports as current, which can be -1 when no track was chosen.
				int position = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
				intent.putExtra("com.solrefen.offline.henzproduction.extra.TRACK_INDEX", position);
				intent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYER_TYPE", 0);
				startService(intent);

				String action = analyticsEventName();
				String label = getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (this.audioService != null)
			{
				// Pause.
				Intent intent = new Intent(this.audioService.getPauseAction(),
					null, this, this.audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (this.audioService != null)
			{
				// Stop.
				Intent intent = new Intent(this.audioService.getStopAction(),
					null, this, this.audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// The local branch just moves the playlist cursor and redraws the rows; nothing is
			// played until the user presses play.
			if (isPlaylistActive())
			{
				Intent intent = new Intent(this.audioService.getPrevAction(),
					null, this, this.audioService.getClass());
				startService(intent);
			}
			else
			{
				if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = Audio584337.this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlaylistActive())
			{
				Intent intent = new Intent(this.audioService.getNextAction(),
					null, this, this.audioService.getClass());
				startService(intent);
			}
			else
			{
				if (this.playlist != null)
				{
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = Audio584337.this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// The mode is read back from preferences rather than from the playlist, so the toggle
			// stays correct even when no playlist is loaded.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (this.canWriteSettings())
				{
					if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1))
					{
						requestRingtonePermission(
							this.pendingRequestType, this.pendingTrackIndex);
					}
				}
				else
				{
					this.pendingRequestType = -1;
					this.pendingTrackIndex = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Invoked when user presses Back button.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadContentAd(this,
			this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Invoked when user clicks a track from the list.
	 */
	@Override
	public void onTrackSelected(int position)
	{
		// Ignore clicks that don't refer to a track.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		String action = analyticsEventName();
		String label = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		if (this.playlist == null)
		{
			return;
		}

		if (this.playlist.isValidIndex(trackIndex))
		{
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneAllowed && hasTelephony())
			{
				menu.add(1, trackIndex, 0,
					R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed)
			{
				menu.add(2, trackIndex, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed)
			{
				menu.add(3, trackIndex, 0,
					R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed)
			{
				menu.add(4, trackIndex, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean trackEvent = false;

		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 1:
			{
				// WRITE_SETTINGS is needed first; without it the user is sent to the system
				// settings screen, and onActivityResult resumes with the storage permission step.
				if (this.ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2:
			{
				if (this.notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3:
			{
				if (this.alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4:
			{
				if (this.shareAllowed)
				{
					Intent intent = null;
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							// Builds an ACTION_SEND plain-text share from the item's title, album,
							// artist, year and, for remote tracks, its address.
							String shareText = getListeningToText(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to,
									AppInfo.getAppName(this, this.appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 6:
			{
				if (this.playlist != null)
				{
					final AudioItem trackItem = this.playlist.getItem(itemId);
					if (trackItem != null)
					{
						boolean isStreamOnly = trackItem.source.isLiveStream();
						this.pendingItem = trackItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
						// for pendingItem and later replaces it with the info dialog.
						showDialog(3);
					}
				}
				break;
			}
			case 11:  // Download and play when done
			{
				if (this.playlist != null)
				{
					final AudioItem trackItem = this.playlist.getItem(itemId);
					if ((trackItem == null) || (!trackItem.isDownloadable()) ||
						(trackItem.source.isLiveStream()))
					{
						break;
					}

					// Fresh request codes from IdGenerator keep each PendingIntent distinct.
					// PendingIntent.getService with equal intents, same request code and flags 0
					// would return the existing one with its old extras.
					int autoplayRequestCode = IdGenerator.next();
					String title = trackItem.title;

					// This is the play command the cache service fires once the download
					// completes. It carries the playlist id, the manager's action prefix and a
					// PendingIntent that reloads Audio584337_playlist.json, so the service can
					// rebuild the playlist before playing.
					Intent intent = new Intent("com.solrefen.offline.henzproduction.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.solrefen.offline.henzproduction.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYER_TYPE", 0);
					if (this.playlist != null)
					{
						intent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYLIST_ID", this.playlist.id);
					}
					intent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYLIST_MANAGER_PREFIX", Audio584337_PlaylistManager.getActionPrefix());
					if ((title != null) && (!title.isEmpty()))
					{
						intent.putExtra("com.solrefen.offline.henzproduction.extra.TITLE", title);
					}

					Intent loadPlaylistManagerIntent =
						Audio584337_PlaylistManager.createLoadIntent(this, "Audio584337_playlist.json");
					PendingIntent pendingLoadManagerIntent =
						PendingIntent.getService(this, IdGenerator.next(), loadPlaylistManagerIntent, 0);

					intent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYLIST_LOAD_INTENT", pendingLoadManagerIntent);

					PendingIntent autoplayIntent =
						PendingIntent.getService(this, autoplayRequestCode, intent, 0);
					if (autoplayIntent != null)
					{
						// With the cache service bound, the download is requested directly;
						// otherwise a DOWNLOAD intent with the same autoplay extras starts the
						// service.
						if (cacheService != null)
						{
							cacheService.downloadItem(trackItem.uri,
								false, true, autoplayIntent);
						}
						else
						{
							intent = new Intent("com.solrefen.offline.henzproduction.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solrefen.offline.henzproduction.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.solrefen.offline.henzproduction.extra.AUTOPLAY", true);
							intent.putExtra("com.solrefen.offline.henzproduction.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						trackEvent = true;
					}
					else
					{
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 12:  // Download
			{
				if (this.playlist != null)
				{
					AudioItem trackItem = this.playlist.getItem(itemId);
					if ((trackItem == null) || (!trackItem.isDownloadable()) ||
							(trackItem.source.isLiveStream()))
					{
						break;
					}

					if (cacheService != null)
					{
						cacheService.download(trackItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.solrefen.offline.henzproduction.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.solrefen.offline.henzproduction.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.solrefen.offline.henzproduction.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			}
			case 13:  // Cancel download
			{
				if ((this.playlist != null) && (this.cacheService != null))
				{
					AudioItem trackItem = this.playlist.getItem(itemId);
					if (trackItem != null)
					{
						this.cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			// Resume has no body and falls through to Play, so both restart the chosen track
			// through playTrack.
			case 14:  // Resume
			{
			}
			case 15:  // Play
			{
				playTrack(itemId);
				trackEvent = true;
				break;
			}
			case 16:  // Pause
			{
				// Pause acts only when the chosen row is the service's current track of this very
				// playlist; turning off auto-resume keeps the service from restarting playback by
				// itself.
				if (    (this.audioService != null) &&
					    (this.playlist != null) &&
					    (this.playlist.isSame(this.audioService.getPlaylist()) &&
					     (this.playlist.isCurrentIndex(itemId))) )
				{
					// Pause.
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);

					Intent intent = new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:  // Stop
			{
				if (    (this.audioService != null) &&
					    (this.playlist != null) &&
					    (this.playlist.isSame(this.audioService.getPlaylist()) &&
					     (this.playlist.isCurrentIndex(itemId))) )
				{
					// Stop.
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);

					Intent intent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18:  // Reset
			{
				if ((this.audioService != null) && (this.playlist != null))
				{
					boolean updateUI = false;
					// For the current track the player seeks to 0 and the stored progress is
					// reset. For any other track only the cache service's stored progress is
					// reset, and without a cache service nothing changes.
					if (    (this.playlist.isSame(this.audioService.getPlaylist())) &&
						    (this.playlist.isCurrentIndex(itemId)) )
					{
						// The track is the one AudioService is handling.
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null)
						{
							this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
						}
						updateUI = true;
					}
					else if (this.cacheService != null)
					{
						this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
						updateUI = true;
					}

					if (updateUI)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:  // Delete
			{
				if (this.playlist != null)
				{
					AudioItem trackItem = this.playlist.getItem(itemId);
					if (trackItem != null)
					{
						if (this.cacheService != null)
						{
							// With the cache service bound, the file is deleted directly;
							// otherwise a DELETE intent starts the service with the track's
							// address.
							this.cacheService.deleteItem(trackItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.solrefen.offline.henzproduction.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solrefen.offline.henzproduction.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		if (trackEvent)
		{
			String action = analyticsEventName();
			String label = getActivityTitleForAnalytics();
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Both are managed dialogs: created once per id and then filled by onPrepareDialog each
		// time showDialog is called. removeDialog(3) discards the progress dialog so the next
		// request creates it afresh.
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept in trackInfoView for onPrepareDialog, refreshTrackInfo
				// and the scroll position saved in onSaveInstanceState.
				this.trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder.
					setView(this.trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Audio584337.this.showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio584337.this.showingTrackInfo = false;
						}
					}).create();
			}
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the running lookup and forgets the
						// pending item, so no info dialog appears later for it.
						if (Audio584337.this.infoTask != null)
						{
							Audio584337.this.infoTask.cancel(true);
							Audio584337.this.infoTask = null;
							Audio584337.this.pendingItem = null;
							Audio584337.this.removeDialog(3);
						}
					}
				});
				return progress;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// refreshItem is captured so showRefreshProgress can expand its action view.
		// startProgressWhenReady replays a progress request made before the menu existed.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareInMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			// The refresh function is not used by this activity.
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// Only the lookup task and the service reference are dropped here; unbinding and
		// unregistering the receivers already happened in onStop.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean used = false;

		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				used = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position and playback state are saved before expansion replaces the
				// playlist, so refreshPlaylistView can scroll back afterwards.
				savePlaylistState();

				requestPlaylistExpansion();

				String action = analyticsEventName();
				String label = getActivityTitleForAnalytics();

				used = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					used = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					used = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					used = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					// Stop.
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					startService(intent);
				}
				used = true;
				break;
			}
			case R.id.share:
			{
				String shareText = "";

				// The service's now-playing text is preferred whenever a track is loaded, even
				// from another playlist, and a remote item's address is appended. Otherwise the
				// local current item is described, and the app name is the last fallback.
				if (    (this.audioService != null) &&
				   	this.audioService.isTrackLoaded() )
				{
					String nowPlaying = this.audioService.getNowPlayingText();
					if (    (nowPlaying != null) &&
							    (nowPlaying.length() > 0) &&
							    (!nowPlaying.equals(getString(R.string.no_track))) )
					{
						shareText += getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currItem = this.audioService.getCurrentItem();
					if ((currItem != null) && (currItem.isRemote()))
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currItem.uri;
					}
				}
				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
				{
					AudioItem currItem = this.playlist.getCurrentItem();
					shareText += getListeningToText(currItem);
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
						AppInfo.getAppName(this, this.appNameResId));
				}

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				used = true;
				break;
			}
			default:
				break;
		}

		if (!used)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		// Saving here, rather than only in onStop, keeps the list position even if the process is
		// killed while paused.
		super.onPause();

		// Remember the list position and the current track.
		savePlaylistState();

		this.paused = false;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 fills each section, title aside, with heading, rule and text visible only when
		// its value is non-empty. Dialog 3 starts the info lookup for pendingItem or, without one,
		// dismisses itself.
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if ((this.showingTrackInfo) && (this.trackInfoView != null))
			{
				TextView titleTextView =
					this.trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					titleTextView.setText(
						((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ?
						this.trackInfoTitle : getString(R.string.track_has_no_title ));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
							this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the ScrollView has laid out the
							// new description; scrolling before layout would leave the saved
							// offset unapplied.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, Audio584337.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			AudioItem requestedItem = this.pendingItem;
			if (requestedItem != null)
			{
				// Example: the first request for stream X has lastBadHtml null, so hasChangedHtml
				// is true and an HTTP lookup starts. If it returns nothing, lastBadHtml becomes X,
				// and the next request for X shows empty stream info at once.
				if (requestedItem.source.isLiveStream())
				{
					if (hasChangedHtml(requestedItem.uri))
					{
						this.pendingItem = requestedItem;
						final AudioItem streamItem = requestedItem;
						HttpInfoTask.Callback listener = new HttpInfoTask.Callback()
						{
							@Override
							public void onInfoReceived(ShoutcastInfo info)
							{
								if (info == null)
								{
									// Remember the stream whose status page could not be read.
									Audio584337.this.lastBadHtml = streamItem.uri;
									info = ShoutcastInfo.empty();
								}
								showTrackInfo(streamItem, info);
							}
						};

						HttpInfoTask httpTask = new HttpInfoTask(listener);
						this.infoTask = httpTask;
						httpTask.execute(new String[]{requestedItem.uri});
						return;
					}
					showTrackInfo(requestedItem, ShoutcastInfo.empty());
					return;
				}

				this.pendingItem = requestedItem;
				final AudioItem fileItem = requestedItem;
				FileInfoTask.Listener listener = new FileInfoTask.Listener()
				{
					@Override
					public void onInfoLoaded(String title, String artist, String album, String year)
					{
						Audio584337.this.infoTask = null;
						Audio584337.this.pendingItem = null;
						Audio584337.this.removeDialog(3);

						// A file without a title tag falls back to the playlist's own title for
						// the item.
						Audio584337.this.trackInfoTitle =
							((title != null) && (title.length() > 0)) ? title : fileItem.title;
						Audio584337.this.trackInfoArtist = artist;
						Audio584337.this.trackInfoAlbum = album;
						Audio584337.this.trackInfoYear = year;
						Audio584337.this.trackInfoShoutcast = "";
						Audio584337.this.trackInfoDescription = fileItem.description;
						Audio584337.this.trackInfoScrollY = 0;

						Audio584337.this.showingTrackInfo = true;
						Audio584337.this.showDialog(2);
					}
				};

				// Assets are read through an AssetFileDescriptor, while other items go to
				// FileInfoTask by address.
				if (requestedItem.isAsset())
				{
					AssetInfoLoader assetTask = new AssetInfoLoader(listener);
					this.infoTask = assetTask;

					try
					{
						// Asset path including the playlist folder, if there is one.
						String uri = requestedItem.uri;
						// Restored before the playlist loaded, no folder is known.
						String folder = (this.playlist != null) ? this.playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String path = ((folder != null) && (!("".equals(folder)))) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If openFd fails, the lookup is abandoned, and the progress dialog is
						// removed through a posted Runnable rather than inside this prepare call.
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null)
						{
							this.handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Audio584337.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}

				FileInfoTask fileTask = new FileInfoTask(listener);
				this.infoTask = fileTask;
				fileTask.execute(new String[]{requestedItem.uri});
				return;
			}

			// Without a pending item, for instance after recreation with none saved, the progress
			// dialog removes itself on the next message loop pass.
			if (this.handler != null)
			{
				this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Audio584337.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		// Update shuffle_mode menu group.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				int menuId = ((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				item = subMenu.findItem(menuId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Update repeat_mode menu group.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				int menuId = R.id.repeat_mode_off;

				switch (mode)
				{
					case ONE_TRACK:
					{
						menuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						menuId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}

				item = subMenu.findItem(menuId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (results.length > 0)
				{
					if (results[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			}
			case 2:
			{
				if (results.length > 0)
				{
					if (results[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			}
			case 3:
			{
				if (results.length > 0)
				{
					if (results[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, results);
			}
		}

		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		// For expandable playlists, the manager's last status decides the action: EXPANDED asks
		// for a new expansion, SAVED loads the file if it is at most a day old, and any other
		// status does nothing.
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdLoader.onRestart();

			PlaylistStatus status = Audio584337_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				requestPlaylistExpansion();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Accept a saved playlist up to a day old.
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.paused = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// Remember the scroll position of the track info dialog.
		if (    (this.showingTrackInfo) &&
			(this.trackInfoView != null) )
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		// Binding happens at most once per start; the receivers use LocalBroadcastManager, so they
		// hear only this app's broadcasts. setUpPlayerControls runs with whatever service
		// reference is held, and playerConnection runs it again when the connection completes.
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerMode(this);

		// Connect to AudioService, which can play tracks and stream them.
		if ((!this.serviceBound) && (!this.bindRequested))
		{
			this.bindRequested = true;

			// Binding hands this intent to the service's onBind; the action and player type are
			// not delivered through onStartCommand.
			Intent intent = new Intent("com.solrefen.offline.henzproduction.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYER_TYPE", 0);

			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null)
		{
			IntentFilter audioFilter =
				new IntentFilter("com.solrefen.offline.henzproduction.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.solrefen.offline.henzproduction.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.solrefen.offline.henzproduction.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.solrefen.offline.henzproduction.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.solrefen.offline.henzproduction.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter =
				new IntentFilter("com.solrefen.offline.henzproduction.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.solrefen.offline.henzproduction.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter playlistFilter =
				new IntentFilter("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}

		setUpPlayerControls();
	}

	// Stop everything when activity is no longer visible.
	@Override
	protected void onStop()
	{
		// Saving the playlist, cancelling the cache sync, unbinding and unregistering all happen
		// together, so nothing updates this screen while it is invisible, and onStart has to set
		// everything up again.
		super.onStop();

		// An expandable playlist is written to Audio584337_playlist.json unless the manager
		// is already saving or expanding it.
		if (this.playlistExpandable)
		{
			// This skips a second write while the manager is already saving or expanding the same
			// file.
			if (!Audio584337_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistToFile();
			}
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// A bind still waiting for onServiceConnected is released too.
		if (this.serviceBound || this.bindRequested)
		{
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// These views are looked up again lazily; currentTimeView and totalTimeView stay cached.
		this.trackTitleView = null;
		this.seekBar = null;

		// Stop the refresh progress indicator.
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int actionBarTextColor)
	{
		// A swatch color of -1 means no swatch, so the background stays as it was, but the text
		// colors are still applied.
		if (toolbarSwatchColor != -1)
		{
			this.toolbarColor = toolbarSwatchColor;

			// The controls are found by the stub's id, which resolves only if the inflated
			// layout's root carries that id, because setInflatedId(View.NO_ID) leaves the root's
			// own id in place.
			LinearLayout musicControlsLayout =
				this.findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(actionBarTextColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private String getListeningToText(AudioItem item)
	{
		// Example: title "Song", empty album, artist "Band" and year "1999" give "Song (Band,
		// 1999)"; a remote item appends a space and its address. Without a title the address alone
		// is used, and a null item formats the listening_to string with an empty name.
		String nowPlaying = "";
		if (item != null)
		{
			String trackTitle = item.title;

			// Add album, artist, and year if available.
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean useAlbum = false;
				boolean useArtist = false;
				boolean useYear = false;
				if ((album != null) && (album.length() > 0))
				{
					useAlbum = true;
				}
				if ((artist != null) && (artist.length() > 0))
				{
					useArtist = true;
				}
				if ((year != null) && (year.length() > 0))
				{
					useYear = true;
				}

				nowPlaying = trackTitle;
				if (useAlbum || useArtist || useYear)
				{
					nowPlaying = trackTitle + " (";
					if (useAlbum)
					{
						nowPlaying += album;
						if (useArtist)
						{
							nowPlaying += ", " + artist;
						}
						if (useYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (useArtist)
					{
						nowPlaying += artist;
						if (useYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (useYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				if (item.isRemote())
				{
					// Append the track's address.
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else
			{
				// Track has no title, so show the file name instead.
				String basename = item.uri;
				if ((basename != null) && (basename.length() > 0))
				{
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	private boolean hasChangedHtml(String htmlUrl)
	{
		// A null address counts as unchanged, so no lookup is attempted for it.
		return (    (htmlUrl != null) &&
			    (!(htmlUrl.equals(this.lastBadHtml))) );
	}

	private boolean cacheFileExists(String fileName)
	{
		// Resolves the name through the cache service's file path; a null or empty name, or an
		// unbound cache service, gives false. CacheSyncTask calls this from its worker thread.
		return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(this.cacheService.getFilePath(fileName)).exists();
	}

	private boolean isPlaylistActive()
	{
		// Compares by isSame rather than by reference, so a freshly loaded copy of the same
		// playlist still counts as active.
		return (    (this.audioService != null) &&
			    (this.playlist != null) &&
			    (this.playlist.isSame(this.audioService.getPlaylist())) );
	}

	private boolean canWriteSettings()
	{
		// Before API 23, WRITE_SETTINGS is granted at install time, so the runtime check applies
		// only from Marshmallow on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		// Without a TelephonyManager the device is treated as having telephony; PHONE_TYPE_NONE,
		// as on Wi-Fi-only tablets, gives false.
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	// Shows the refresh progress, or remembers to do so once the menu exists.
	private void showRefreshProgress()
	{
		boolean startLater;
		if (this.refreshItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshItem);
			startLater = false;
		}
		else
		{
			startLater = true;
		}
		// Example: onCreate calls this before the menu exists, so the flag becomes true.
		// onCreateOptionsMenu then calls it again with refreshItem set, the action view expands,
		// and the flag returns to false.
		this.startProgressWhenReady = startLater;
	}

	private void hideRefreshProgress()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Initializes the seek bar, the times and the play/pause buttons.
	 */
	private void setUpPlayerControls()
	{
		// The seek bar is looked up afresh on each call, which also restores the reference that
		// onStop cleared.
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if ((this.audioService != null) && isPlaylistActive())
			{
				this.seekBar.setEnabled(true);

				if (this.audioService.isTrackLoaded())
				{
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is refreshed from the service only when no view is cached yet, no
					// text is stored, or the no_track label is showing, so an error message or a
					// blanked title stays in place.
					if (    (trackTitleView == null) ||
						    (this.statusText == null) ||
						    (this.statusText.equals(getString(R.string.no_track))) )
					{
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					String timeString;
					if (position != -1)
					{
						this.seekBar.setProgress(position);

						timeString = TimeFormatter.format(position);
					}
					else
					{
						this.seekBar.setProgress(0);

						timeString = "0:00";
					}
					setCurrentTimeText(timeString);

					// The total time reuses position for the duration; a duration of -1 leaves
					// "0:00".
					position = this.audioService.getDuration();
					timeString = "0:00";
					if (position != -1)
					{
						timeString = TimeFormatter.format(position);
					}
					setTotalTimeText(timeString);

					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Seeking happens only for user drags
				// while the playlist is active, but the time text follows the drag whenever a
				// service is held.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (Audio584337.this.audioService != null)
							{
								if (isPlaylistActive())
								{
									Audio584337.this.audioService.seekTo(progress);
								}

								// Update time string as user drags slider.
								Audio584337.this.setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseVisibility(this.audioService.isPlaying());
			}
			else
			{
				// Nothing of this playlist is loaded in the player.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}

	// Stops blinking and shows the current time.
	private void stopBlinking()
	{
		// This does nothing until setCurrentTimeText has cached currentTimeView.
		if ((this.blinker != null) && (this.currentTimeView != null))
		{
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (this.blinker != null)
		{
			this.blinker.start();
		}
	}

	/**
	 * The adapter is created on the first call and given the new playlist afterwards. The scroll
	 * position comes from the listIndex preference that savePlaylistState writes. Autoplay then
	 * runs only if the service is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
				R.layout.audio_list_row_audio584337));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		// Restore the saved list position.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((this.playlist != null) && (this.audioService != null))
		{
			// Example: autoPlayTrack 3 while the service is paused on this same playlist, so
			// isLoaded is true and the service is not stopped; nothing plays, and the index is
			// reset to -1 anyway so it fires at most once.
			if (this.autoPlayTrack >= 0)
			{
				boolean isLoaded = this.playlist.isSame(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isLoaded))
				{
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else
			{
				if (!this.autoplayPending)
				{
					return;
				}

				boolean isLoaded = this.playlist.isSame(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isLoaded))
				{
					playTrack(0);
				}
			}
			this.autoplayPending = false;
		}
	}

	// Takes over the state of AudioService's playlist into the given playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// If the service's playlist does not match the current one and is a different playlist
		// altogether, the method returns without handing the new list to the service. Otherwise
		// the service's index and state are carried over, and the new list becomes the service's
		// playlist.
		if ((this.audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSame(newPlaylist))
					{
						return;
					}

					// Example: the service's list says index 4, but its current item is no longer
					// item 4. That item is searched for in newPlaylist, first as an item and then
					// by address; if it is found at 2, the new current index is 2, and if it is
					// not found, the index stays unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
						(!AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
					{
						AudioItem currItem = this.audioService.getCurrentItem();
						if (currItem != null)
						{
							index = newPlaylist.indexOf(currItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	private void requestPlaylistExpansion()
	{
		Intent intent = new Intent("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio584337_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio584337/playlist_1023205_647135_584337";

		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Audio584337_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584337_track_files);
		intent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584337_track_titles);
		intent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584337_track_descriptions);
		intent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584337_track_types);
		intent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.FILENAME", "Audio584337_playlist.json");
		intent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	// Saves the list position and the playlist state.
	private void savePlaylistState()
	{
		if (this.layoutManager != null)
		{
			// Uses the first completely visible row; NO_POSITION, as with an empty list, falls
			// back to 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences settings =
				getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	// Asks the playlist manager to load a saved playlist no older than the given age.
	private void loadPlaylist(long maxAgeMillis)
	{
		// The maximum age is forwarded unchanged; the manager answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.action.LOAD", null, this, Audio584337_PlaylistManager.class);
		intent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.FILENAME", "Audio584337_playlist.json");
		intent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Copy the current playlist to file.
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.solrefen.offline.henzproduction.Audio584337.PlaylistManager.action.SAVE", null, this, Audio584337_PlaylistManager.class);
		intent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.FILENAME", "Audio584337_playlist.json");
		// The playlist travels through the manager's static slot, not the intent, so the slot is
		// filled before startService.
		Audio584337_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		// The lookup state is cleared at once; the dialog work is posted to the handler created on
		// the main thread, so it runs there whichever thread calls this.
		this.infoTask = null;
		this.pendingItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio584337.this.removeDialog(3);
					String shoutcastStatus = "";
					if ((shoutcastInfo != null) &&
					    (shoutcastInfo != ShoutcastInfo.empty()) )
					{
						String newlineString = System.getProperty("line.separator");
						Audio584337.this.trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0 ? item.title + newlineString + newlineString + shoutcastInfo.getStreamTitle() : item.title;

						// A nonzero status counts as online. The listener counts and bitrate are
						// formatted into the stream section, one line each.
						String onlineStatus = Audio584337.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						shoutcastStatus =
							onlineStatus
							+ newlineString + Audio584337.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
							+ newlineString + Audio584337.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
							+ newlineString + Audio584337.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
							+ newlineString + Audio584337.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						Audio584337.this.trackInfoTitle = item.title;
					}

					Audio584337.this.trackInfoShoutcast = shoutcastStatus;

					Audio584337.this.trackInfoArtist = "";
					Audio584337.this.trackInfoAlbum = "";
					Audio584337.this.trackInfoYear = "";

					Audio584337.this.trackInfoDescription = item.description;
					Audio584337.this.trackInfoScrollY = 0;

					Audio584337.this.showingTrackInfo = true;
					Audio584337.this.showDialog(2);
					Audio584337.this.hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the running lookup and the item it was for.
	 */
	void clearPendingLookup()
	{
		this.infoTask = null;
		this.pendingItem = null;
	}

	/**
	 * Fills the info dialog's views from the trackInfo fields and scrolls it back to the top.
	 */
	static void updateTrackInfoView(Audio584337 activity)
	{
		activity.trackInfoScrollY = 0;
		refreshTrackInfo(activity);
	}

	/**
	 * Refills the info dialog's views as onPrepareDialog does; nothing while none is showing.
	 */
	static void refreshTrackInfo(Audio584337 activity)
	{
		if ((activity.showingTrackInfo) && (activity.trackInfoView != null))
		{
			// onPrepareDialog fills trackInfoView's views; the new Dialog is never shown.
			activity.onPrepareDialog(2, new Dialog(activity));
		}
	}

	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		boolean setVisible = false;
		if (isPlaying)
		{
			// Only show playback as running if this playlist is the one being played.
			if (isPlaylistActive())
			{
				setVisible = true;
			}
		}

		if (this.playButton == null)
		{
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (setVisible)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (setVisible)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;

			// The local list is reshuffled whenever shuffle is turned on. The service's list is
			// reshuffled only when there is no local list or the two do not share an order, and
			// its mode is set either way.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (this.audioService != null)
		{
			audioServicePlaylist = this.audioService.getPlaylist();
		}

		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;

			if (    (mode == Playlist.ShuffleMode.SHUFFLE) &&
				    ((this.playlist == null) || (!audioServicePlaylist.sharesOrderWith(this.playlist))) )
			{
				audioServicePlaylist.shuffle();
			}
		}

		// Update the on-screen toggle for whether "Shuffle" is in effect.
		updateShuffleIcon(mode);

		// Save setting in SharedPreferences so it is active next time app starts.
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Stored under PLAYLIST_MODE, which getShuffleMode reads; menu selections pass a
				// null toast and show no message.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0))
		{
			showToast(toast);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int iconColor;
			// SEQUENTIAL resets the drawable and uses the off tint, SHUFFLE keeps the current
			// drawable in the full icon color, and any other mode falls back to the off
			// appearance.
			switch (mode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = this.iconTint;
					break;
				}
				case SHUFFLE:
				{
					iconColor = this.defaultIconColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (this.audioService != null)
		{
			// The service applies the mode itself, while the local playlist only has its field
			// set.
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		// Update the on-screen toggle for the repeat mode.
		updateRepeatIcon(mode);

		// Save setting in SharedPreferences so it is active next time app starts.
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0))
		{
			showToast(toast);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int iconColor;
			// OFF uses the plain repeat drawable with the off tint; ONE_TRACK switches to the
			// single-track drawable. The final setColorFilter paints the chosen color with SRC_IN.
			switch (mode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = this.iconTint;
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = this.defaultIconColor;
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iconColor = this.defaultIconColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored, so callers can pass null to change a mode silently.
		if (    (message == null) || (message.length() == 0) )
		{
			return;
		}

		if (this.toast == null)
		{
			// Create one Toast and reuse it for every message.
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (this.toast != null)
		{
			this.toast.setText(message);
			this.toast.show();
		}
	}

	/**
	 * menuGroup, 1 to 3, doubles as the permission request code. The
	 * pending type and index are kept until the result arrives, and are cleared on refusal, on
	 * cancel or once the ringtone is set.
	 */
	private void requestRingtonePermission(int menuGroup, int trackIndex)
	{
		this.pendingRequestType = menuGroup;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// When the system suggests a rationale, a confirm dialog comes first, and OK then
			// issues the request with pendingRequestType as the request code. Cancel, the negative
			// button or backing out clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio584337.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio584337.this.pendingRequestType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									Audio584337.this.pendingRequestType = -1;
									Audio584337.this.pendingTrackIndex = -1;
									break;
								}
								default:
								{
									Audio584337.this.pendingRequestType = -1;
									Audio584337.this.pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio584337.this.pendingRequestType = -1;
							Audio584337.this.pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					menuGroup);
			}
		}
		else
		{
			// Permission already granted.
			switch (menuGroup)
			{
				case 1:
				{
					setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}

			this.pendingRequestType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int menuGroup, int trackIndex)
	{
		this.pendingRequestType = menuGroup;
		this.pendingTrackIndex = trackIndex;

		// OK opens the system WRITE_SETTINGS screen for this package with request code 50;
		// onActivityResult checks the permission again when the user returns.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.solrefen.offline.henzproduction"));
							Audio584337.this.startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							Audio584337.this.pendingRequestType = -1;
							Audio584337.this.pendingTrackIndex = -1;
							break;
						}
						default:
						{
							Audio584337.this.pendingRequestType = -1;
							Audio584337.this.pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio584337.this.pendingRequestType = -1;
					Audio584337.this.pendingTrackIndex = -1;
				}
			});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart through which.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
	{
		// Checks run in order: mounted external storage, a playlist, a valid index, not a live
		// stream, and telephony for the ringtone type. Each failure shows a toast, and success
		// hands the item, folder and type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex))
				{
					item = this.playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					boolean canSetRingtone = true;

					if (    (canSetRingtone) &&
						    (item.source.isLiveStream()) )
					{
						// A live stream cannot be used as a ringtone.
						canSetRingtone = false;

						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}

					if (    (canSetRingtone) &&
						(!hasTelephony()) &&
						(ringtoneType == RingtoneManager.TYPE_RINGTONE) )
					{
						// A device without telephony has no ringtone.
						canSetRingtone = false;

						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

					if (canSetRingtone)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.solrefen.offline.henzproduction.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.solrefen.offline.henzproduction.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.solrefen.offline.henzproduction.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The order matters: controls first, then blinking, then playlist sharing, then
			// autoplay, and finally the mode icons, since playTrack relies on the service
			// reference set here.
			Audio584337.this.audioService = (AudioService)((ServiceBinder)service).service.get();
			Audio584337.this.serviceBound = true;

			Audio584337.this.setUpPlayerControls();

			// Blink the current time while paused.
			if (Audio584337.this.audioService != null)
			{
				if (    Audio584337.this.isPlaylistActive() &&
					    (Audio584337.this.audioService.getState() == AudioService.PlaybackState.Paused) )
				{
					Audio584337.this.startBlinking();
				}
			}

			if ((Audio584337.this.playlist != null) && (Audio584337.this.audioService != null))
			{
				Playlist servicePlaylist = Audio584337.this.audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When the service already holds this playlist, its instance is adopted so the
					// local cursor and state follow the service, and the adapter switches to it.
					if (Audio584337.this.playlist.isSame(servicePlaylist))
					{
						// Use the service's instance of this playlist.
						Audio584337.this.playlist = servicePlaylist;
						Audio584337.this.audioService.startPosition = 0;
						Audio584337.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio584337.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no tracks yet, so give it this playlist.
					Audio584337.this.audioService.setPlaylist(Audio584337.this.playlist);
					Audio584337.this.audioService.startPosition = 0;
					Audio584337.this.audioService.setAutoResume(false);
				}

				// An explicit track from the intent wins over autoplayPending, and both are
				// cleared so autoplay happens once.
				if (Audio584337.this.autoPlayTrack >= 0)
				{
					playTrack(Audio584337.this.autoPlayTrack);
					Audio584337.this.autoPlayTrack = -1;
					Audio584337.this.autoplayPending = false;
				}
				else if (Audio584337.this.autoplayPending)
				{
					playTrack(0);
					Audio584337.this.autoplayPending = false;
				}
			}

			// Update the shuffle and repeat indicators.
			Audio584337.this.updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			Audio584337.this.serviceBound = false;
		}
	};

	// Retrieves the current playlist repeat mode from SharedPreferences.
	private Playlist.RepeatMode getRepeatMode()
	{
		// Preferences default to OFF. valueOf throws IllegalArgumentException for an unknown
		// stored name, and the playlist or service fallbacks apply only when no preferences object
		// is returned.
		Playlist.RepeatMode mode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			String modeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	// Retrieves the current playlist shuffle mode from SharedPreferences.
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			String modeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file, separate from the activity preferences that hold listIndex,
		// playerState and currentTrack.
		return getSharedPreferences(
			"com.solrefen.offline.henzproduction.AudioActivity", MODE_PRIVATE);
	}

	private void playTrack(int trackIndex)
	{
		// The current index is set even when nothing can be played. The item comes from the
		// adapter, so without an adapter or a service, no play command is sent.
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if (adapter != null)
		{
			audioItem = (AudioItem)adapter.getItem(trackIndex);
		}

		if ((audioItem != null) && (this.audioService != null))
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(),
				null, this, this.audioService.getClass());
			intent.putExtra("com.solrefen.offline.henzproduction.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// trackTitleView is set to null so the next setTrackTitle looks the view up again.
			this.trackTitleView = null;
			// If the service is not bound, the play intent is also used to bind; playerConnection
			// then sets up the controls, so this returns early.
			if (!this.serviceBound)
			{
				this.bindRequested = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			setUpPlayerControls();
		}
	}
}
