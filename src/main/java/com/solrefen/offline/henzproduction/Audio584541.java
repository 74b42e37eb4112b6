/*
 * Lists one playlist and looks up a chosen track's info, keeping that info in fields that each
 * result path fills before dialog 2 is shown. onCreate restores those fields, shows any playlist
 * the manager still holds, registers for the manager's broadcasts and starts a load. A not-loaded
 * answer leads to expansion from the track arrays. Choosing a track stores pendingItem and shows
 * dialog 3, whose preparation starts the lookup that matches the item's source. showShoutcastInfo,
 * cancelTrackInfoRequest, updateTrackInfo and prepareTrackInfoDialog are not private, so other
 * code in the same package can reach them.
 */
package com.solrefen.offline.henzproduction;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the tracks of its playlist and shows a track's info on a tap or through the context
 * menu; it plays nothing. The playlist is loaded through Audio584541_PlaylistManager, or, when
 * none was saved, expanded from the track arrays and saved. Dialog 3 shows progress while the
 * info is looked up and dialog 2 shows it; the lookups report to Audio584541ShoutcastListener,
 * Audio584541TrackInfoCallback, Audio584541TrackInfoRunnable and
 * Audio584541TrackInfoErrorRunnable.
 */
public class Audio584541 extends AndromoActivity
		implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener
{
	/**
	 * Given both to the load request and to the expand request, so the two name one file.
	 */
	private static final String PLAYLIST_FILE = "Audio584541_playlist.json";

	/**
	 * Posts to the main thread; lookUp uses it so that dialog 3 is removed, or a result shown,
	 * only after the current showDialog call is done.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private RecyclerView recyclerView;
	private View trackInfoView;
	/**
	 * The lookup in flight, kept for cancelling from onDestroy and from dialog 3; it is null when
	 * none runs.
	 */
	private TrackInfoTask<?, ?> trackInfoTask;
	/**
	 * The item dialog 3 is for, saved with the screen so that a re-prepared dialog 3 can look it
	 * up again.
	 */
	private AudioItem pendingItem;
	/**
	 * Dialog 2's scroll offset; saved with the screen and reset to 0 for each new result.
	 */
	private int trackInfoScrollY;

	// What dialog 2 shows.
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** True while dialog 2 shows the fields above. */
	boolean showingTrackInfo;
	/** The stream address whose status page could not be read; it is not asked again. */
	String shoutcastUrl;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// NOT_LOADED starts expansion; LOADED and EXPANDED show the manager's current playlist
			// when it has one.
			if (Audio584541_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
			{
				expandPlaylist();
			}
			else if (Audio584541_PlaylistManager.getCurrentPlaylist() != null)
			{
				playlist = Audio584541_PlaylistManager.getCurrentPlaylist();
				showPlaylist();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate sets the layout and toolbar that the following lines use.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio584541_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		if (savedInstanceState != null)
		{
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			shoutcastUrl = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			// Read by index in the order onSaveInstanceState writes: title, artist, album, year,
			// stream status, description.
			String[] info = savedInstanceState.getStringArray("TrackInfo");
			trackInfoTitle = info[0];
			trackInfoArtist = info[1];
			trackInfoAlbum = info[2];
			trackInfoYear = info[3];
			trackInfoShoutcast = info[4];
			trackInfoDescription = info[5];
		}
		// A playlist the manager still holds is shown until the load below replaces it.
		playlist = Audio584541_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			showPlaylist();
		}

		// The filter takes the manager's three broadcast constants and is registered before the
		// load starts, so the load's answer is received.
		IntentFilter filter = new IntentFilter(Audio584541_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio584541_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio584541_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio584541_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// The task is cancelled while it is still referenced; cancelTrackInfoRequest then drops
		// the reference.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
		}
		cancelTrackInfoRequest();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", shoutcastUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live offset is read only while dialog 2 is up; otherwise the stored one is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		outState.putStringArray("TrackInfo", new String[] {trackInfoTitle, trackInfoArtist,
				trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription});
	}

	/** Asks the manager to build the playlist from the track arrays and to save it. */
	private void expandPlaylist()
	{
		// An empty playlist with this screen's name and owner is made current before the expand
		// request.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio584541/playlist_584541";
		builder.ownerClassName = getClass().getName();
		Audio584541_PlaylistManager.setCurrentPlaylist(builder.build());

		Intent intent = new Intent(Audio584541_PlaylistManager.ACTION_EXPAND, null, this,
				Audio584541_PlaylistManager.class);
		// Each extra is the resource id of a track array rather than the array itself.
		intent.putExtra(Audio584541_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio584541_track_files);
		intent.putExtra(Audio584541_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio584541_track_titles);
		intent.putExtra(Audio584541_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audio584541_track_descriptions);
		intent.putExtra(Audio584541_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio584541_track_types);
		intent.putExtra(Audio584541_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audio584541_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist()
	{
		// One adapter serves for the screen's whole life; later playlists replace its data.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio584541));
		}
		else
		{
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	@Override
	public void onTrackSelected(int position)
	{
		requestTrackInfo(position);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6 tags the entry, and its item id is the track index, which
			// onContextItemSelected passes to requestTrackInfo unchanged.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() != 6)
		{
			return super.onContextItemSelected(item);
		}
		requestTrackInfo(item.getItemId());
		return true;
	}

	/** Dialog 3 starts the lookup as it is prepared. */
	private void requestTrackInfo(int index)
	{
		// No dialog opens without a playlist, or for an index with no item.
		pendingItem = (playlist != null) ? playlist.getItem(index) : null;
		if (pendingItem != null)
		{
			showDialog(3);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			// Kept so that prepareTrackInfoDialog can fill it and the scroll offset can be saved.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		}
		if (id == 3)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling stops the lookup, clears the request and removes dialog 3, so the next
			// request creates it again.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
					}
					cancelTrackInfoRequest();
					removeDialog(3);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs on each showDialog, so every showDialog(3) starts one lookup and every
		// showDialog(2) refills the view.
		if (id == 2)
		{
			prepareTrackInfoDialog();
		}
		else if (id == 3)
		{
			lookUp(pendingItem);
		}
	}

	/** Starts the lookup that suits the item; every outcome reaches one of the helper classes. */
	private void lookUp(final AudioItem item)
	{
		if (item == null)
		{
			// The removal is posted because dialog 3 is still being shown when onPrepareDialog
			// runs.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
				}
			});
		}
		else if (item.source.isLiveStream())
		{
			// A stream address already stored in shoutcastUrl is not requested again; the posted
			// runnable takes over.
			if (item.uri.equals(shoutcastUrl))
			{
				handler.post(new Audio584541TrackInfoRunnable(this, item));
				return;
			}
			HttpInfoTask task = new HttpInfoTask(new Audio584541ShoutcastListener(this, item));
			// Stored before execute so that a cancel can reach the task.
			trackInfoTask = task;
			task.execute(item.uri);
		}
		else
		{
			FileInfoTask.Listener tags = new FileInfoTask.Listener()
			{
				@Override
				public void onInfoLoaded(String title, String artist, String album, String year)
				{
					// Both file lookups hand over four strings, which are wrapped here in a
					// TrackInfo that includes the year.
					new Audio584541TrackInfoCallback(Audio584541.this, item).onTrackInfo(
							new TrackInfo(title, artist, album, year));
				}
			};
			if (!item.isAsset())
			{
				FileInfoTask task = new FileInfoTask(tags);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			// Restored before the playlist loaded, no folder is known; a missing asset ends in
			// the error runnable.
			String folder = (playlist != null) ? playlist.folder : "";
			try
			{
				// The path joins the playlist's folder and the item's uri with a slash: folder
				// "tracks" and uri "a.mp3" open "tracks/a.mp3", and an empty folder opens "a.mp3".
				AssetFileDescriptor asset =
						getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				AssetInfoLoader task = new AssetInfoLoader(tags);
				trackInfoTask = task;
				task.execute(asset);
			}
			catch (IOException e)
			{
				// A missing asset forgets the request and posts the error runnable.
				cancelTrackInfoRequest();
				handler.post(new Audio584541TrackInfoErrorRunnable(this));
			}
		}
	}

	/** Shows the status of a stream's server; null or empty info gives title and description. */
	void showShoutcastInfo(AudioItem item, ShoutcastInfo info)
	{
		// Dialog 3 is removed and the request forgotten before any field changes.
		cancelTrackInfoRequest();
		removeDialog(3);
		trackInfoTitle = item.title;
		trackInfoShoutcast = "";
		if (info != null && info != ShoutcastInfo.empty())
		{
			String nl = System.getProperty("line.separator");
			if (info.getStreamTitle().length() > 0)
			{
				// Item "Jazz" with stream title "Live set" gives "Jazz", a blank line, then "Live
				// set"; an empty stream title leaves just the item title.
				trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
			}
			// Status 0 reads as offline and any other value as online, followed by lines for
			// current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = getString(info.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ nl + getString(R.string.metadata_current_listeners, info.currentListeners,
							info.uniqueListeners)
					+ nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ nl + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ nl + getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		// Stream results carry no artist, album or year, so those sections are hidden.
		trackInfoYear = "";
		trackInfoDescription = item.description;
		// updateTrackInfo refills only an already showing dialog 2; after the flag is set,
		// showDialog(2) refills it once more through onPrepareDialog.
		updateTrackInfo();
		showingTrackInfo = true;
		showDialog(2);
	}

	/** Forgets the running lookup and the item it was for. */
	void cancelTrackInfoRequest()
	{
		// Does not cancel the task; callers cancel it first where needed.
		trackInfoTask = null;
		pendingItem = null;
	}

	/** Fills dialog 2 from the fields and scrolls it back to the top. */
	void updateTrackInfo()
	{
		// Each new result opens at the top.
		trackInfoScrollY = 0;
		prepareTrackInfoDialog();
	}

	/** Fills dialog 2's views from the fields while it shows them; each empty section is hidden. */
	void prepareTrackInfoDialog()
	{
		final View view = trackInfoView;
		// Returns while dialog 2 is closed or not yet inflated; otherwise a null or empty title
		// shows the no-title string.
		if (!showingTrackInfo || view == null)
		{
			return;
		}
		((TextView) view.findViewById(R.id.title_text)).setText(
				(trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle : getString(R.string.track_has_no_title));
		showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
				trackInfoShoutcast);
		showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
				trackInfoDescription);
		final ScrollView scrollView = view.findViewById(R.id.scrollview);
		final int scrollY = trackInfoScrollY;
		// Posted so the scroll applies after the new texts are laid out.
		scrollView.post(new Runnable()
		{
			@Override
			public void run()
			{
				scrollView.scrollTo(0, scrollY);
			}
		});
	}

	private static void showSection(View view, int headingId, int lineId, int textId, String text)
	{
		// Null or empty text hides the heading, divider and text together; otherwise all three
		// show.
		int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
		view.findViewById(headingId).setVisibility(visibility);
		view.findViewById(lineId).setVisibility(visibility);
		TextView textView = view.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}
}
