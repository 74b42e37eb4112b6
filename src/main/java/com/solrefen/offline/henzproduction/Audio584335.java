/*
 * A playlist screen that keeps its info-dialog state in plain fields, so a lookup finishing later,
 * or a restored instance, can refill dialog 2. onCreate restores the fields, shows any playlist
 * already held, registers for the manager's broadcasts and starts a load; the receiver then shows
 * the result or starts expansion. A tap or context entry sets pendingItem and opens dialog 3, and
 * preparing that dialog calls lookUp. Each result path removes dialog 3, clears the request, fills
 * the fields and opens dialog 2. The helpers are static and take the activity as a parameter, so
 * the nested listener classes share them.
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
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the tracks of its playlist and shows a track's info on a tap or through the context
 * menu; it plays nothing. The playlist is loaded through Audio584335_PlaylistManager, or, when
 * none was saved, expanded from the track arrays and saved. Dialog 3 shows progress while the
 * info is looked up and dialog 2 shows it; the lookups report to ShoutcastListener (stream status),
 * TagListener (tags), TitleOnlyRunnable (nothing to look up) and InfoErrorRunnable (failure).
 */
public class Audio584335 extends AndromoActivity
        implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

    /**
     * The same name goes to the load request and to the expand request, whose save flag is set, so
     * both name one file.
     */
    private static final String PLAYLIST_FILE = "Audio584335_playlist.json";
    /**
     * The receiver's filter and onReceive append PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and
     * PLAYLIST_EXPANDED to this prefix; a broadcast reaches the receiver only when its action
     * matches one of them exactly.
     */
    private static final String BROADCAST = Audio584335_PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * Prefix of the extra names on the expand intent; expandPlaylist appends FILES_RES_ID,
     * TITLES_RES_ID and the others to it.
     */
    private static final String EXTRA = "com.solrefen.offline.henzproduction.PlaylistManager.extra.";

    /**
     * Built on the thread that creates the activity, the main thread, so posted runnables run
     * there after the current call returns; lookUp relies on this to act on dialog 3 only after
     * showDialog has finished with it.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Kept so that onDestroy and dialog 3's cancel listener can cancel the lookup;
     * cancelTrackInfoRequest sets it back to null.
     */
    private TrackInfoTask<?, ?> infoTask;
    /**
     * Saved in onSaveInstanceState, so a dialog 3 prepared again after recreation still has its
     * item; a null item makes lookUp just remove the dialog.
     */
    private AudioItem pendingItem;
    /**
     * Saved and restored with the screen; every new result resets it to 0 so dialog 2 opens at the
     * top.
     */
    private int trackInfoScrollY;

    // What dialog 2 shows; trackInfoTitle is the looked-up title, shown instead of the item's.
    String trackInfoItemTitle;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoItemDescription;
    /** True while dialog 2 shows the fields above. */
    boolean showingTrackInfo;
    /** The stream address whose status page could not be read; it is not asked again. */
    String lastBadHtml;

    /**
     * Only the three filtered actions arrive here. NOT_LOADED starts expansion, while LOADED and
     * EXPANDED show whatever playlist the manager now holds, and do nothing if it holds none.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio584335_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio584335_PlaylistManager.getCurrentPlaylist();
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the layout and the toolbar, so the title and the recycler lookup
        // must come after it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio584335_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            // The indexes follow the order written in onSaveInstanceState: item title, looked-up
            // title, artist, album, stream status, description. Changing one side alone shifts
            // every field.
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            trackInfoItemTitle = info[0];
            trackInfoTitle = info[1];
            trackInfoArtist = info[2];
            trackInfoAlbum = info[3];
            trackInfoShoutcast = info[4];
            trackInfoItemDescription = info[5];
        }
        // A playlist the manager still holds is shown until the load below replaces it.
        playlist = Audio584335_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            showPlaylist();
        }

        // The receiver is registered before the load is started, so the load's broadcast has
        // somewhere to go.
        IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio584335_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // The running lookup is cancelled before its reference is dropped, because after
        // cancelTrackInfoRequest nothing here can reach it.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        cancelTrackInfoRequest(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while dialog 2 is up; otherwise the last stored or
        // reset value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        // Must keep the order that onCreate reads back by index.
        outState.putStringArray("TrackInfo", new String[] {trackInfoItemTitle, trackInfoTitle,
                trackInfoArtist, trackInfoAlbum, trackInfoShoutcast, trackInfoItemDescription});
    }

    /** Asks the manager to build the playlist from the track arrays and to save it. */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio584335/playlist_584335";
        builder.ownerClassName = getClass().getName();
        // An empty playlist with this screen's name and owner becomes current before the expand
        // request is sent.
        Audio584335_PlaylistManager.setCurrentPlaylist(builder.build());

        Intent intent = new Intent(Audio584335_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audio584335_PlaylistManager.class);
        // The extras carry resource ids of the four track arrays, not their contents.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio584335_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio584335_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio584335_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio584335_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        // The adapter is made once and later playlists are swapped into it, so the list keeps one
        // adapter with this screen as its click and context listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio584335));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        requestTrackInfo(position);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // No menu entry is added before the playlist is loaded, or for an index with no item.
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's entry, and the item id carries the track index;
            // selecting the entry for track 4 comes back as item id 4 and requests info for track
            // 4.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries of other groups are left to the framework.
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        requestTrackInfo(item.getItemId());
        return true;
    }

    /** Dialog 3 starts the lookup as it is prepared. */
    private void requestTrackInfo(int index) {
        // A null item, from no playlist or no track at that index, opens no dialog; otherwise
        // showDialog(3) leads to onPrepareDialog and so to lookUp.
        pendingItem = (playlist != null) ? playlist.getItem(index) : null;
        if (pendingItem != null) {
            showDialog(3);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The inflated view is kept so prepareTrackInfoDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops prepareTrackInfoDialog from writing to the
                            // closed dialog and stops onSaveInstanceState from reading its scroll
                            // offset.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup, forgets the request and removes the
            // dialog, so the next request builds it afresh.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    cancelTrackInfoRequest(Audio584335.this);
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so each showDialog(3) starts exactly one
        // lookup for pendingItem and each showDialog(2) refills the info view.
        if (id == 2) {
            prepareTrackInfoDialog(this);
        } else if (id == 3) {
            lookUp(pendingItem);
        }
    }

    /** Starts the lookup that suits the item; every outcome reaches one of the helper classes. */
    private void lookUp(final AudioItem item) {
        if (item == null) {
            // The removal is posted rather than done now, because the dialog is still being shown
            // when onPrepareDialog runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
        } else if (item.source.isLiveStream()) {
            // A stream whose status page failed before gets the title-only result straight away,
            // with no new request.
            if (item.uri.equals(lastBadHtml)) {
                handler.post(new TitleOnlyRunnable(this, item));
                return;
            }
            HttpInfoTask task = new HttpInfoTask(new ShoutcastListener(this, item));
            // Stored before execute so that a cancel arriving in the meantime can reach the task.
            infoTask = task;
            task.execute(item.uri);
        } else {
            // Both file lookups deliver four strings, which are wrapped in a TrackInfo for
            // TagListener; it copies the title, artist and album but not the year.
            FileInfoTask.Listener tags = new FileInfoTask.Listener() {
                @Override
                public void onInfoLoaded(String title, String artist, String album, String year) {
                    new TagListener(Audio584335.this, item).onTrackInfo(
                            new TrackInfo(title, artist, album, year));
                }
            };
            // Items outside the assets are read by FileInfoTask from their uri.
            if (!item.isAsset()) {
                FileInfoTask task = new FileInfoTask(tags);
                infoTask = task;
                task.execute(item.uri);
                return;
            }
            // Restored before the playlist loaded, no folder is known; a missing asset ends in
            // InfoErrorRunnable.
            String folder = (playlist != null) ? playlist.folder : "";
            try {
                // The path joins the playlist's folder and the item's uri with a slash: folder
                // "tracks" and uri "a.mp3" open "tracks/a.mp3", and an empty folder opens "a.mp3".
                AssetFileDescriptor asset =
                        getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                AssetInfoLoader task = new AssetInfoLoader(tags);
                infoTask = task;
                task.execute(asset);
            } catch (IOException e) {
                // When the asset cannot be opened, the request is forgotten and the error runnable
                // is posted like the other results.
                cancelTrackInfoRequest(this);
                handler.post(new InfoErrorRunnable(this));
            }
        }
    }

    /** Shows the status of a stream's server; null or empty info gives title and description. */
    static void showShoutcastInfo(Audio584335 activity, AudioItem item, ShoutcastInfo info) {
        // Dialog 3 is removed and the request forgotten before any field changes, whichever way
        // the info turned out.
        cancelTrackInfoRequest(activity);
        activity.removeDialog(3);
        activity.trackInfoItemTitle = item.title;
        activity.trackInfoTitle = "";
        activity.trackInfoShoutcast = "";
        // The empty check compares by reference with what ShoutcastInfo.empty() returns.
        if (info != null && info != ShoutcastInfo.empty()) {
            String nl = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                // The stream title goes under the item title after a blank line: item "Jazz" with
                // stream title "Live set" gives "Jazz", an empty line, then "Live set".
                activity.trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
            }
            // Status 0 reads as offline and any other value as online. Four lines follow: current
            // and unique listeners, peak, maximum, and bitrate.
            activity.trackInfoShoutcast = activity.getString(info.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl + activity.getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                    + nl + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + nl + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
                    + nl + activity.getString(R.string.metadata_bitrate, info.bitrate);
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoItemDescription = item.description;
        // updateTrackInfo refills only a dialog 2 that is already showing; the flag is then set,
        // and showDialog(2) refills it through onPrepareDialog, whether the dialog is opened fresh
        // or reused.
        updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    /** Fills dialog 2 from the fields and scrolls it back to the top. */
    static void updateTrackInfo(Audio584335 activity) {
        // Each new result starts at the top; a restored offset survives only until the next
        // result.
        activity.trackInfoScrollY = 0;
        prepareTrackInfoDialog(activity);
    }

    /** Forgets the running lookup and the item it was for. */
    static void cancelTrackInfoRequest(Audio584335 activity) {
        // The task is not cancelled here; callers that need that cancel it first.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /** Fills dialog 2's views from the fields while it shows them; each empty section is hidden. */
    static void prepareTrackInfoDialog(Audio584335 activity) {
        final View view = activity.trackInfoView;
        // Nothing is written before dialog 2 has been inflated or while it is closed;
        // onPrepareDialog(2) calls this again once the dialog shows.
        if (!activity.showingTrackInfo || view == null) {
            return;
        }
        // The looked-up title wins when it is non-empty, then the item's title, then the no-title
        // string: an empty looked-up title with item title "Intro" shows "Intro".
        String title = (activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0)
                ? activity.trackInfoTitle : activity.trackInfoItemTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(
                (title != null && title.length() > 0) ? title : activity.getString(R.string.track_has_no_title));
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
        // The year text is always null here, so its section stays hidden.
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                activity.trackInfoItemDescription);
        final ScrollView scrollView = view.findViewById(R.id.scrollview);
        final int scrollY = activity.trackInfoScrollY;
        // The scroll is posted so it applies after the new texts have been laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });
    }

    private static void showSection(View view, int headingId, int lineId, int textId, String text) {
        // Null or empty text hides the heading, the divider line and the text together; otherwise
        // all three show.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Receives the result of the stream-status request made in lookUp, and holds the screen and
     * the item the request was for.
     */
    static final class ShoutcastListener implements HttpInfoTask.Callback {
        final Audio584335 activity;
        final AudioItem item;

        ShoutcastListener(Audio584335 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
            showShoutcastInfo(this.activity, this.item, shoutcastInfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 store the address; other errors leave lastBadHtml as it was.
            if (code == -3 || code == -1) {
                this.activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Turns the result of a file or asset tag lookup into the info dialog for the item it holds.
     */
    static final class TagListener implements TrackLookupListener {
        final Audio584335 activity;
        final AudioItem item;

        TagListener(Audio584335 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            this.activity.removeDialog(3);
            cancelTrackInfoRequest(this.activity);
            // The item's own title is kept as the fallback shown when the tags hold no title.
            this.activity.trackInfoItemTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.trackInfoTitle = trackInfo.title;
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
            } else {
                // A null lookup clears these fields, so values from an earlier track never carry over.
                this.activity.trackInfoTitle = "";
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoItemDescription = this.item.description;
            updateTrackInfo(this.activity);
            // The fields and the showing flag are set before showDialog(2), so the dialog reads the
            // new values.
            this.activity.showingTrackInfo = true;
            prepareTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted by lookUp for a stream whose status page failed before, so dialog 2 opens with just
     * the item's title and description.
     */
    static final class TitleOnlyRunnable implements Runnable {
        final Audio584335 activity;
        final AudioItem item;

        TitleOnlyRunnable(Audio584335 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // No lookup result: all track fields are cleared, and only the item title and description
            // are kept.
            this.activity.removeDialog(3);
            cancelTrackInfoRequest(this.activity);
            prepareTrackInfoDialog(this.activity);
            this.activity.trackInfoItemTitle = this.item.title;
            this.activity.trackInfoTitle = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoItemDescription = this.item.description;
            updateTrackInfo(this.activity);
            // The showing flag is set before the dialog opens, so it shows the cleared values.
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Used when the asset cannot be opened; it leaves the info fields unchanged and opens no info
     * dialog.
     */
    static final class InfoErrorRunnable implements Runnable {
        final Audio584335 activity;

        InfoErrorRunnable(Audio584335 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
