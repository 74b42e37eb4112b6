/*
 * An Android activity that shows one playlist of audio tracks and controls its playback through a
 * bound AudioService: play, pause, skip, shuffle and repeat, plus per-track context actions for
 * track info, sound settings, sharing and caching. onCreate either builds the playlist from
 * resource arrays or asks Audio584547_PlaylistManager to load or expand it, and the manager
 * answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio
 * service and registers the receivers; onStop saves, unbinds and unregisters them. Playback state
 * comes back from the service as local broadcasts into AudioServiceReceiver, while progressUpdater
 * polls the position once a second during playback. Shuffle and repeat modes live in shared
 * preferences and are copied into both the activity's playlist and the service's, and track info
 * is fetched by background tasks behind progress dialog 3 and shown in dialog 2.
 */
package com.solrefen.offline.henzproduction;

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

public class Audio584547 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {
  /**
   * Null until audioConnection's onServiceConnected reads it from the binder, and set back to null
   * in onDestroy; onServiceDisconnected leaves it in place, so uses are guarded by null checks
   * rather than by serviceBound.
   */
  private AudioService audioService;
  /**
   * Runs once the bind requested in onStart or playTrack completes. The order matters: the UI is
   * refreshed from the service state first, then the activity and service playlists are
   * reconciled, and only then is a pending autoplay started, so playTrack sees the playlist the
   * service will actually use.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder boundService) {
      // The cast relies on the service's bind returning a ServiceBinder; any other binder type
      // throws ClassCastException here.
      final ServiceBinder binder = (ServiceBinder) boundService;
      audioService = (AudioService) binder.service.get();
      serviceBound = true;

      updatePlaybackUi();

      // A service already paused on this playlist makes the elapsed-time label blink, matching
      // what the Paused broadcast does when the pause happens while the screen is open.
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A service with no playlist, or an empty one, receives this screen's playlist at position
        // 0 with auto-resume off, so it waits for an explicit play.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else {
          // When the service already holds the same playlist, the activity adopts the service's
          // instance and gives it to the adapter, so current-track and state changes made by the
          // service show in the list.
          if (playlist.isSame(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }

        // A track index from the launching intent wins over autoplayPending; both are cleared
        // after one use so a later reconnect after onStop and onStart does not restart playback.
        // With AutoPlayTrack=2 in the intent, playTrack(2) runs and autoPlayTrack goes back to -1.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoplayPending = false;
        } else if (autoplayPending) {
          playTrack(0);
          autoplayPending = false;
        }
      }

      // Icons follow the saved preferences, so they are right even when the service plays another
      // playlist.
      updateShuffleIcon(getSavedShuffleMode());
      updateRepeatIcon(getSavedRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only serviceBound is cleared; bindRequested stays true, so onStop still unbinds, and
      // audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheListener cacheListener;
  /**
   * On connect it stores the service, selects the cache data file and then calls mergeAndDelete
   * with this screen's file name, in that order. Every method that uses cacheService falls back to
   * starting AudioCacheService with an intent while it is null.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder boundService) {
      ServiceBinder binder = (ServiceBinder) boundService;
      cacheService = (AudioCacheService) binder.service.get();
      cacheBound = true;

      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio584547_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      cacheListener = null;
    }
  };
  private boolean blinkVisible = false;
  /**
   * Each run flips the elapsed-time label between visible and invisible. blinker.start() is called
   * when playback pauses, and stopBlinking() stops it and forces the label visible again so it is
   * not left hidden.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Created on the thread that constructs the activity, the main thread, so posts from track-info
   * task callbacks change dialogs on the UI thread.
   */
  private final Handler handler = new Handler();

  // Audio service receiver
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // Every broadcast is ignored unless the bound service plays this screen's playlist, so
      // playback started elsewhere never changes this screen's seek bar or title.
      if (!isPlayingThisPlaylist()) return;

      if ("com.solrefen.offline.henzproduction.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.solrefen.offline.henzproduction.extra.STATE");
        intent.getIntExtra("com.solrefen.offline.henzproduction.extra.PLAYER_TYPE", 0);

        // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf throws
        // for a missing or unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // A new track is being prepared: the title comes from the service, progress and elapsed
          // time go back to zero, and the pause button is shown.
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayButtons(false);
            if (blinker != null) blinker.start();
            break;
          // seekBar is set to null in onStop, so it is looked up again before being reset.
          case Stopped:
            if (seekBar == null) seekBar = findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopBlinking();
            // The title is blanked on stop unless it already shows the no-track text, which keeps
            // that placeholder visible.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
            break;
        }

        // The list is redrawn after every state change so row indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.solrefen.offline.henzproduction.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same unit as the seek bar maximum, which updatePlaybackUi takes
          // from getDuration; a missing extra gives 0 and shows 0:00.
          int seekPosition = intent.getIntExtra("com.solrefen.offline.henzproduction.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.solrefen.offline.henzproduction.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.solrefen.offline.henzproduction.extra.NOW_PLAYING_TEXT");

        // An empty or missing text becomes the no-track placeholder. A non-empty text is replaced
        // by an empty title while the service is stopped, unless the placeholder is already shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
        else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.solrefen.offline.henzproduction.broadcast.ERROR".equals(action)) {
        // A service error message replaces the title; a missing message leaves it unchanged.
        String errorMessage = intent.getStringExtra("com.solrefen.offline.henzproduction.extra.ERROR_MESSAGE");
        if (errorMessage != null) setTrackTitle(errorMessage);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  // Playlist manager Receiver
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Answers the requests sent by loadPlaylist and expandPlaylist; the manager hands the
      // playlist over through its static current playlist, not inside the intent.
      String action = intent.getAction();

      if ("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares against the old playlist: true when
        // a service is bound and holds no playlist or the same one, false when no service is bound
        // or it plays a different playlist.
        boolean autoplay = !(audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist newPlaylist = Audio584547_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // The shuffle and repeat modes stored in preferences override whatever the loaded file
          // carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The service is synced before the list is redrawn, so the restored current track is
          // already set when rows are drawn.
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());
          // The loaded playlist is sent straight back to the manager's save action.
          savePlaylist();

          if (autoplay) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();

          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) blinker.start();
            }
          }
        }
      } else if ("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the manager reports that it could not load a saved playlist, the playlist is
        // rebuilt from the resource arrays instead.
        expandPlaylist();
      } else if ("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like a loaded playlist, except that no save is sent, since expandPlaylist
        // already asks the manager to save after expanding, and the paused-state blink check and
        // UI refresh are not repeated.
        boolean autoplay = !(audioService == null ||
            (audioService.getPlaylist() != null &&
                !audioService.getPlaylist().isSame(playlist)));

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist newPlaylist = Audio584547_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());
          if (autoplay) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The refresh spinner stops whether or not the manager returned a playlist.
        stopRefreshAnimation();
      } else if ("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Only an expanding error stops the spinner; save and load errors are ignored here. The
          // STATUS extra must name a PlaylistStatus constant or valueOf throws.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (!"com.solrefen.offline.henzproduction.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.solrefen.offline.henzproduction.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // Local Broadcast Receiver manager
  private LocalBroadcastManager broadcastManager;
  // Audio service receiver
  private AudioServiceReceiver audioReceiver;
  // Receiver for the PlaylistManager
  private PlaylistManagerReceiver playlistReceiver;
  // Receiver for the SetRingtoneService
  private SetRingtoneReceiver ringtoneReceiver;
  // Progress update runnable
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Polls the service position once a second. It reschedules itself on the seek bar only while
      // the service reports playing, so the chain ends on pause or stop, and it ends at once when
      // onStop has cleared seekBar.
      if (audioService != null) {
        if (seekBar == null) return;

        int seekPosition = audioService.getCurrentPosition();
        // -1 means the service has no position, and the label then shows 0:00.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        } else {
          seekBar.setProgress(seekPosition);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  /**
   * The view references below are looked up lazily on first use; trackTitleView and seekBar are
   * cleared in onStop and found again afterwards.
   */
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View trackInfoView;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  // When true, track 0 starts once both the service and the playlist are available.
  private boolean autoplayPending;
  // True while the activity is being recreated for a configuration change
  private boolean resumingAfterConfig;
  // Track index to play when we reconnect.
  private int autoPlayTrack = -1;
  // This screen's playlist
  private Playlist playlist;
  /**
   * True only between onServiceConnected and either onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set while a bind is pending, so onStart does not bind twice; onStop releases it.
   */
  private boolean bindRequested = false;
  /**
   * Cancelled with interruption and dropped in onStop.
   */
  private PlaylistCacheTask cacheTask;
  /**
   * The toolbar refresh item; null before the menu is built or after onCreateOptionsMenu removed
   * it.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  /**
   * Set when the playlist is expandable and saved across recreation; onCreateOptionsMenu keeps the
   * refresh item only while it is true.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * Re-read from PodcastPreferences in each onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  /**
   * One toast is reused by showToast, so quick mode changes replace the text instead of queueing
   * several toasts.
   */
  private Toast toast = null;
  /**
   * Overwritten by applyTheme once a theme or swatch color is known; applyTheme copies accentColor
   * into iconColor before adjusting it.
   */
  private int accentColor = -536870913;
  private int iconColor = -536870913;
  private int toolbarColor;
  /**
   * Mirrors the last title passed to setTrackTitle, even when no title view exists, and is saved
   * and restored with the instance state.
   */
  private String statusText;
  /**
   * -1 means nothing is pending. Otherwise the type holds the context menu group 1, 2 or 3 for
   * ringtone, notification or alarm, which also serves as the permission request code, and the
   * index names the track; both are cleared on denial, cancel or completion.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotation = -1;
  /**
   * -1 until onCreate resolves the app name resource used by the share text fallbacks.
   */
  int shareTextRes = -1;
  /**
   * The trackInfo fields hold what the info dialog shows; onSaveInstanceState stores them and
   * onCreate reads them back so the dialog survives recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched behind progress dialog 3; cleared when the lookup
   * finishes, fails or is cancelled.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup, an HttpInfoTask, AssetInfoLoader or FileInfoTask; cancelled when the
   * progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewBadHtml, so a stream whose lookup produced no info is shown later without
   * fetching again; saved with the instance state.
   */
  volatile String lastBadHtml;

  /**
   * The name marks playlists built by this screen, whether expanded or built from resources.
   */
  private static final String PLAYLIST_NAME = "Audio584547/playlist_1023205_647135_584547";

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity classes come from the parent_activity_classes string array.
    return getResources().getStringArray(R.array.parent_activity_classes);
  }

  /**
   * Static, so one navigator is shared by every instance of this activity.
   */
  private static AndromoActivity.ParentNavigator sParentNavigator = new AndromoActivity.ParentNavigator();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must be set before onStart, which registers the receivers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio584547_activity_title);
    // The music controls are inflated into the stub; setInflatedId(View.NO_ID) lets the inflated
    // root keep the id from its own layout.
    ViewStub musicStub = findViewById(R.id.music_controls);
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.music_controls);
      musicStub.setInflatedId(View.NO_ID);
      View inflated = musicStub.inflate();
      if (inflated == null) musicStub.setVisibility(View.GONE);
    }

    // Hook up button presses to the appropriate event handler.
    if (playButton == null) playButton = findViewById(R.id.play);
    // Each control may be absent from the layout; the present ones route clicks to onClick, which
    // dispatches on the view id.
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);

    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);

    // set up the track list
    recyclerView = findViewById(R.id.recycler);
    // recyclerView is used without a null check, so the layout must contain R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (shareTextRes == -1) shareTextRes = AppInfo.getAppNameResId(this);

    // Set when an info dialog was showing or a lookup was pending; it changes the maximum age used
    // for the playlist load below.
    boolean gettingTrackInfo = false;

    // try to get the saved state
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) gettingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restoring the title through setTrackTitle also writes it back into statusText.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // now override state with the intent, if any
    Intent intent = getIntent();
    if (intent != null) {
      // The intent's AutoPlayTrack extra replaces any earlier value; -1 means no track starts
      // automatically.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // now load the playlist
    autoplayPending = false;

    // While the manager is already loading or expanding, no new request is sent; its broadcast
    // will deliver the playlist to playlistReceiver.
    boolean loading = Audio584547_PlaylistManager.isLoadingOrExpanding(this);
    if (!loading) {
      // determine if we need to expand it
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio584547_track_types, R.array.Audio584547_track_files);
      // An expandable playlist is loaded from its saved JSON file, with maxAge passed to the
      // manager in milliseconds. AlarmManager.INTERVAL_DAY is 86,400,000 ms; 0 is passed instead
      // when track info was showing or pending.
      if (playlistExpandable) {
        needRefreshAction = true;

        long maxAge = AlarmManager.INTERVAL_DAY;
        if (showingTrackInfo || gettingTrackInfo) maxAge = 0;
        loadPlaylist(maxAge);
      } else {
        // A non-expandable playlist is built synchronously from four parallel resource arrays,
        // takes its shuffle and repeat modes from preferences, and is shown at once.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);

        playlistBuilder.name = PLAYLIST_NAME;
        playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio584547_track_files, R.array.Audio584547_track_titles,
            R.array.Audio584547_track_descriptions, R.array.Audio584547_track_types);
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        playlist = playlistBuilder.build();

        refreshPlaylistView();
      }
    } else {
      // On a fresh start the expandable flags are computed here; after recreation the restored
      // values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio584547_track_types, R.array.Audio584547_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion still running from before resumes the refresh spinner.
      if (Audio584547_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout bottomAdLayout = findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, bottomAdLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) lastRotation = display.getRotation();

    // -1 makes applyTheme derive its colors from the toolbar theme; onToolbarSwatchReady may apply
    // them again later.
    applyTheme(-1);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The player mode is re-read each time the screen becomes visible.
    playerType = PodcastPreferences.getPlayerMode(this);
    // bindRequested stops a second bind while the first connection is still pending; onStop clears
    // both flags.
    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;

        // BIND_AUTO_CREATE creates the audio service if it is not running; the intent carries the
        // START action and player type 0.
        Intent startIntent = new Intent("com.solrefen.offline.henzproduction.audio.action.START", null, this, AudioService.class);
        startIntent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYER_TYPE", 0);
        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
    // Each receiver is created and registered once per start and set to null in onStop, so the
    // next start registers it again.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.solrefen.offline.henzproduction.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.solrefen.offline.henzproduction.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.solrefen.offline.henzproduction.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.solrefen.offline.henzproduction.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.solrefen.offline.henzproduction.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.solrefen.offline.henzproduction.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.solrefen.offline.henzproduction.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }
    // The service may not be connected yet; the idle state is then shown until onServiceConnected
    // refreshes it.
    updatePlaybackUi();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed after a restart: an EXPANDED status on file leads to
    // a new expansion, a SAVED status to a load with a one-day maximum age, and other statuses
    // start no request.
    if (playlistExpandable) {
      AdLoader.onRestart();
      PlaylistStatus status = Audio584547_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(AlarmManager.INTERVAL_DAY);
      }
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist is saved on stop unless the manager is already saving or expanding, so two
    // writes of the same file are not started together.
    if (playlistExpandable) {
      if (!Audio584547_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding resets both flags so the next onStart binds again. A bind still waiting for
    // onServiceConnected is released too.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cleared so these views are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Every pause records the list scroll position and the playlist state in the activity's
    // preferences.
    savePlaylistState();

    // Only onRetainCustomNonConfigurationInstance sets this flag back to true, during a
    // configuration change.
    resumingAfterConfig = false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The pending item is saved so a lookup interrupted by recreation can start again.
    if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is written and onCreate reads the default 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  private void savePlaylistState()
  {
    if (layoutManager != null) {
      // NO_POSITION, for example with an empty list, is saved as 0.
      int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstCompletelyVisiblePosition == RecyclerView.NO_POSITION) firstCompletelyVisiblePosition = 0;

      // These are the activity's own preferences, a different file from getPrefs, which holds the
      // shuffle and repeat modes.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstCompletelyVisiblePosition);
          if (playlist != null) {
            // state.name() requires a non-null state whenever a playlist exists.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously before the method returns.
          editor.commit();
        }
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
    // Marks that the activity is being recreated for a configuration change.
    resumingAfterConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, final String[] permNames, final int[] grantResults)
  {
    // The request code equals the sound type passed to setRingtoneWithPermission: 1 ringtone, 2
    // notification, 3 alarm. An empty grantResults array, as when the request is interrupted,
    // counts as denial.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permNames, grantResults);
        break;
      }
    }
    // The pending type and index are cleared after every result, granted or not.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex)
  {
    // Invalid track indexes get no menu.
    if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
    // Group ids encode the action and the item id carries the track index; onContextItemSelected
    // reads both back. Group 6 is track info, 1 to 3 the sound types and 4 share.
    AudioItem item = playlist.getItem(trackIndex);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
    } else menu.setHeaderTitle(R.string.audio_context_menu_title);

    // The ringtone entry appears only when the device reports a phone radio.
    if (ringtoneMenuEnabled) if (hasPhoneService()) {
      menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled)
      menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
    if (alarmMenuEnabled)
      menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
    if (shareMenuEnabled)
      menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    final int itemId = item.getItemId();
    // An item id of -1 carries no track index and is left to the superclass.
    if (itemId == -1) return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
      // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts the
      // lookup.
      case 6: {
        // show track info
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioItem.source.isLiveStream();
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      }
      case 1: {
        if (ringtoneMenuEnabled) {
          // Without write-settings access the user is asked to grant it first; onActivityResult
          // resumes with the pending type and index.
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, itemId);
          } else requestWriteSettingsAccess(1, itemId);
        }
        return true;
      }
      case 2: {
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, itemId);
          } else requestWriteSettingsAccess(2, itemId);
        }
        return true;
      }
      case 3: {
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, itemId);
          } else requestWriteSettingsAccess(3, itemId);
        }
        return true;
      }
      case 4: {
        if (shareMenuEnabled) {
          Intent msg = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String message = describeTrack(audioItem);
              // Falls back to a generic line built from the app name when describeTrack returns an
              // empty string.
              if (message.length() == 0) message = getString(R.string.listening_to, AppInfo.getAppName(this, shareTextRes));

              msg = new Intent(Intent.ACTION_SEND);
              msg.setType("text/plain");
              msg.putExtra(Intent.EXTRA_TEXT, message);
            } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          if (msg != null) {
            startActivity(msg);
          }
        }
        return true;
      }
      // Group 11 builds a PLAY intent for the track, wrapped in a PendingIntent handed to the
      // cache service as its autoplay intent; the play intent also carries a PendingIntent for the
      // manager's load action. Each PendingIntent gets a new request code from IdGenerator, so one
      // does not replace another.
      case 11: {
        // cache the stream, then play it
        if (playlist != null) {
          AudioItem thisItem = playlist.getItem(itemId);
          if (thisItem != null && thisItem.isDownloadable() && !thisItem.source.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String trackTitle = thisItem.title;
            Intent playIntent = new Intent("com.solrefen.offline.henzproduction.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.solrefen.offline.henzproduction.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              playIntent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYLIST_MANAGER_PREFIX",
                Audio584547_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty())
              playIntent.putExtra("com.solrefen.offline.henzproduction.extra.TITLE", trackTitle);
            Intent loadIntent = Audio584547_PlaylistManager.createLoadIntent(this, "Audio584547_playlist.json");
            playIntent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service gets the request directly; otherwise AudioCacheService is
            // started with the same uri and autoplay intent as extras.
            if (cacheService != null) cacheService.downloadItem(thisItem.uri, false, true, playPendingIntent);
            else {
              Intent cacheIntent = new Intent("com.solrefen.offline.henzproduction.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.solrefen.offline.henzproduction.extra.FROM_URI", thisItem.uri);
              cacheIntent.putExtra("com.solrefen.offline.henzproduction.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.solrefen.offline.henzproduction.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(cacheIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      }
      // Group 12 downloads a track without autoplay; live streams and items that are not
      // downloadable are skipped.
      case 12: {
        if (playlist != null) {
          AudioItem thisItem = playlist.getItem(itemId);
          if (thisItem != null && thisItem.isDownloadable() && !thisItem.source.isLiveStream()) {
            if (cacheService != null) cacheService.download(thisItem.uri);
            else {
              Intent cacheIntent = new Intent("com.solrefen.offline.henzproduction.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.solrefen.offline.henzproduction.extra.FROM_URI", thisItem.uri);
              cacheIntent.putExtra("com.solrefen.offline.henzproduction.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        return true;
      }
      // Cancelling needs a bound cache service; without one nothing happens.
      case 13: {
        if (playlist != null && cacheService != null) {
          AudioItem thisItem = playlist.getItem(itemId);
          if (thisItem != null) {
            cacheService.cancelDownload(thisItem.uri);
          }
        }
        return true;
      }
      case 14:
      case 15: {
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }
      // Groups 16 and 17 pause or stop only when the chosen track is the service's current track
      // on this playlist.
      case 16: {
        if (audioService != null && playlist != null) {
          boolean isServiceCurrentTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (isServiceCurrentTrack) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        return true;
      }
      case 17: {
        if (audioService != null && playlist != null) {
          boolean isServiceCurrentTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (isServiceCurrentTrack) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
        return true;
      }
      // Group 18 resets a track's stored progress to 0 and also rewinds it when the service is
      // playing it. Without a bound cache service only that rewind happens, and the list is
      // redrawn only if something changed.
      case 18: {
        boolean needRefresh = false;
        if (audioService != null && playlist != null) {
          boolean isServiceCurrentTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (isServiceCurrentTrack) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);

            if (cacheService != null) cacheService.setItemProgress(playlist.getUri(itemId), 0);
            needRefresh = true;
          } else {
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemId), 0);
              needRefresh = true;
            }
          }
          if (needRefresh) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        return true;
      }
      // Group 19 deletes the track's cached copy, through the bound service or a DELETE intent.
      case 19: {
        if (playlist != null) {
          AudioItem thisItem = playlist.getItem(itemId);
          if (thisItem != null) {
            if (cacheService != null) {
              cacheService.deleteItem(thisItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.solrefen.offline.henzproduction.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.solrefen.offline.henzproduction.extra.FROM_URI", thisItem.uri);
              startService(cacheIntent);
            }
          }
        }
        return true;
      }
    }

    return super.onContextItemSelected(item);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    return sParentNavigator.canNavigateUp(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, final int detailColor)
  {
    // -1 means the swatch has no toolbar color, and the controls keep their background; the theme
    // is applied with the detail color in every case.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout controlsLayout = findViewById(R.id.music_controls);
      if (controlsLayout != null) controlsLayout.setBackgroundColor(this.toolbarColor);
    }
    applyTheme(detailColor);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio584547_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  // EVENT HANDLERS
  // Player events

  @Override
  public void onClick(final View v)
  {
    if (v == null) return;

    Intent intent;

    int id = v.getId();
    // Play hands this playlist to the service and starts its current track, or track 0 without a
    // playlist. With no bound service the click does nothing.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.solrefen.offline.henzproduction.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.solrefen.offline.henzproduction.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
      return;
    }

    if (id == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return;
    }

    if (id == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return;
    }

    // Prev and next go to the service only when it plays this playlist; otherwise they only move
    // this playlist's current index and redraw the list, without starting playback.
    if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return;
    }

    if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return;
    }

    // The shuffle button toggles between SEQUENTIAL and SHUFFLE according to the saved mode, not
    // the playlist's field.
    if (id == R.id.indicator_shuffle) {
      if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
          getString(R.string.audio_shuffle_is_on));
      else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      return;
    }

    if (id == R.id.indicator_repeat) {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      switch (getSavedRepeatMode()) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
      return;
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout bottomAdLayout = findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, bottomAdLayout);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
  {
    switch (requestCode) {
      // Returning from the write-settings screen, the pending sound is set only if access was
      // granted and a request is still pending; otherwise the pending values are dropped.
      case WRITE_OPTIONS: {
        if (canWriteSettings()) {
          // Only continue if we were waiting for permission and now we have it.
          if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
          }
        } else {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    // The superclass receives every result, this one included.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  // Private methods

  private void savePlaylist()
  {
    Intent serviceIntent = new Intent("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.action.SAVE",
        null, this, Audio584547_PlaylistManager.class);
    serviceIntent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.FILENAME", "Audio584547_playlist.json");
    // The playlist is handed to the manager through its static field before the service starts, so
    // the save has something to write.
    Audio584547_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  private void loadPlaylist(final long maxAge)
  {
    Intent serviceIntent = new Intent("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.action.LOAD",
        null, this, Audio584547_PlaylistManager.class);
    serviceIntent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.FILENAME", "Audio584547_playlist.json");
    serviceIntent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(serviceIntent);
  }

  private void expandPlaylist()
  {
    Intent serviceIntent = new Intent("com.solrefen.offline.henzproduction.Audio584547.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Audio584547_PlaylistManager.class);
    Playlist.Builder playlistBuilder = new Playlist.Builder(this);
    playlistBuilder.name = PLAYLIST_NAME;
    playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getSavedShuffleMode();
    playlistBuilder.repeatMode = getSavedRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();

    // Expansion starts from an empty playlist that carries only name, modes and owner class name.
    // The manager fills it from the resource arrays named below and saves the result.
    Audio584547_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    serviceIntent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584547_track_files);
    serviceIntent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584547_track_titles);
    serviceIntent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584547_track_descriptions);
    serviceIntent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584547_track_types);
    serviceIntent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.FILENAME", "Audio584547_playlist.json");
    // Asks the manager to save right after expanding, which is why the PLAYLIST_EXPANDED handler
    // sends no save of its own.
    serviceIntent.putExtra("com.solrefen.offline.henzproduction.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);

    // show spinning
    startRefreshAnimation();
  }

  private void refreshPlaylistView()
  {
    if (recyclerView == null) return;

    // The adapter is created on the first call; later calls only hand it the new playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584547));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    // Scrolls to the index savePlaylistState stored, or 0 when none was stored.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }

    // start a pending track once the service and the playlist are both available
    if (playlist != null && audioService != null) {
      // A pending track starts only when the service is stopped, or paused on a different
      // playlist, so a track already playing, or paused here, is not restarted; the index is
      // cleared either way.
      if (autoPlayTrack >= 0) {
        boolean isServicePlaylist = playlist.isSame(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without a pending track, a restart from track 0 happens only when autoplayPending
        // was set, and the flag is cleared afterwards.
        if (!autoplayPending) return;
        boolean isServicePlaylist = playlist.isSame(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
          playTrack(0);
        }
      }
      autoplayPending = false;
    }
  }

  // Hands the reloaded playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(final Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        // The service playlist is compared with the activity's playlist field, which callers have
        // already set to newPlaylist. Playlist.prepare() runs first so the equality check starts
        // fresh. When the two already match, the service's current track is left alone and only
        // the player state and playlist are handed over below.
        if (!currentPlaylist.matches(playlist)) {
          // A service playing some other playlist is left untouched. This return also skips
          // setPlaylist and the startPosition reset at the end.
          if (!currentPlaylist.isSame(newPlaylist)) return;
          // The current track is taken from the service playlist when its item there is the one
          // the service is playing; otherwise the playing item is looked up in the new playlist,
          // first as an item and then by uri. If the list was reordered and the playing track
          // moved from index 3 to 5, indexOf finds 5.
          int currentTrack = currentPlaylist.getCurrentIndex();
          if (currentTrack == -1 || !AudioItem.same(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if (nowPlayingItem != null) {
              currentTrack = newPlaylist.indexOf(nowPlayingItem);
              if (currentTrack == -1) currentTrack = newPlaylist.indexOf(nowPlayingItem.uri);
            } else currentTrack = -1;
          }
          // An index of -1, from no playing item or no match, leaves the new playlist's current
          // index as it was.
          if (newPlaylist.isValidIndex(currentTrack)) newPlaylist.setCurrentIndex(currentTrack);
        }
        // The service's playback state is copied into the new playlist.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void updatePlaybackUi()
  {
    // seekBar is looked up on every call, since onStop clears it; without a seek bar in the layout
    // nothing is updated.
    if( (seekBar = findViewById(R.id.seekbar)) != null )
    {
      // check to see if the state of the service is the same as what we think it is
      if( audioService == null || !isPlayingThisPlaylist() )
      {
        // disable the seek bar, show play and reset the times and title
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if( adapter != null ) adapter.notifyDataSetChanged();
      }
      else
      {
        seekBar.setEnabled(true);
        if( audioService.isTrackLoaded() )
        {
          // The maximum uses the duration's unit, so service positions map straight onto the bar.
          seekBar.setMax(audioService.getDuration());

          // The title comes from the service only when the title view has not been found yet, no
          // status text is set, or the placeholder is shown, so an error message stays visible.
          if( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
          {
            // at this point "this service plays this playlist", so set the name
            setTrackTitle(audioService.getNowPlayingText());
          }

          int seekPosition = audioService.getCurrentPosition();
          String timeString = "0:00";
          if( seekPosition != -1 )
          {
            seekBar.setProgress(seekPosition);
            timeString = TimeFormatter.format(seekPosition);
          }
          else seekBar.setProgress(0);

          setCurrentTime(timeString);

          int duration = audioService.getDuration();
          String durationString = "0:00";
          if( duration != -1 ) durationString = TimeFormatter.format(duration);
          setTotalTime(durationString);

          // Starts the once-a-second position polling; a paused service leaves it stopped.
          if( audioService.isPlaying() )
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A new listener is set on every call; only drags by the user seek, and only while the
        // service plays this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onStartTrackingTouch(final SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(final SeekBar seekBar)
          {
          }

          @Override
          public final void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser)
          {
            // if this is not from a user action, ignore it
            if( !fromUser ) return;
            if( audioService == null ) return;

            if( isPlayingThisPlaylist() )
              audioService.seekTo(progress);

            // note that if the service was playing a different (maybe modified)
            // version of this playlist, then we showed the current playlist
            // state, not the version in the service
            setCurrentTime(TimeFormatter.format(progress));
          }
        });

        updatePlayButtons(audioService.isPlaying());
      }
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // The gate used throughout: true only with a bound service and a playlist that isSame reports
    // equal to the service's.
    return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
  }

  private void playTrack(final int trackIndex)
  {
    // The index is set first so both the list and the service see the chosen track.
    if (playlist != null) playlist.setCurrentIndex(trackIndex);
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
    // Without a list item at that index or a service, only the playlist's index changes.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.solrefen.offline.henzproduction.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);

      // Makes setTrackTitle look the title view up again.
      trackTitleView = null;

      // If the service is not bound, it is bound with the same play intent and the UI update is
      // left to onServiceConnected.
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void updatePlayButtons(final boolean isPlaying)
  {
    // The pause button shows only while playing with the service on this playlist; in every other
    // case the play button shows.
    boolean nowPlaying = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility((nowPlaying) ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility((nowPlaying) ? View.VISIBLE : View.GONE);
    }
  }

  private void setTotalTime(final String timeText)
  {
    if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(timeText);
  }

  private void setCurrentTime(final String timeText)
  {
    if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(timeText);
  }

  private void setTrackTitle(final String title)
  {
    // statusText is updated even when no title view exists yet, so the saved state keeps the text.
    statusText = title;
    if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  private void stopBlinking()
  {
    // Forcing the label visible matters because the blinker may have stopped while it was hidden.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void applyTheme(int themeColor)
  {
    // With -1 the accent becomes the foreground color for the toolbar theme's color; if the theme
    // attribute is missing, accentColor keeps its previous value.
    if (themeColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        int toolbarColor = ThemeUtils.getThemeColor(this, toolbarTheme);
        themeColor = ThemeUtils.getForegroundColor(toolbarColor);
        accentColor = themeColor;
      }
    } else accentColor = themeColor;

    // iconColor is the secondary color of the toolbar color and the accent when a toolbar theme
    // exists, otherwise the accent itself; the shuffle and repeat icons use it as their inactive
    // tint.
    iconColor = accentColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      int toolbarColor = ThemeUtils.getThemeColor(this, toolbarTheme);
      iconColor = ThemeUtils.getSecondaryColor(toolbarColor, accentColor);
    }

    // Play, pause, prev, next and the three time and title texts take the accent color.
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView textView = findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(accentColor);

    textView = findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(accentColor);

    imageView = findViewById(R.id.prev);
    if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.next);
    if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    textView = findViewById(R.id.time_total);
    if (textView != null) textView.setTextColor(accentColor);
  }

  private void startRefreshAnimation()
  {
    // If the options menu is not built yet, the request is remembered in startProgressWhenReady.
    // onCreateOptionsMenu starts it later, and the flag is saved across recreation.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else startProgressWhenReady = true;
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  private boolean hasPhoneService()
  {
    // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE, as on a tablet
    // without a radio, returns false.
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings()
  {
    // From API 23 (M) writing system settings needs a user grant; earlier versions always allow
    // it.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
    {
      return android.provider.Settings.System.canWrite(this);
    }
    return true;
  }

  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
      final DialogInterface.OnCancelListener cancelListener)
  {
    // The same listener handles OK and Cancel and tells them apart by the button constant;
    // cancelListener covers back presses and touches outside the dialog.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void requestWriteSettingsAccess(
      final int soundType, final int trackIndex)
  {
    // Stored first so onActivityResult can finish the request once the user returns from the
    // settings screen.
    pendingRingtoneType = soundType;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(final DialogInterface di, final int button)
      {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Opens the system screen for this package's write-settings grant; the result returns
            // under WRITE_OPTIONS.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.solrefen.offline.henzproduction"));
            startActivityForResult(intent, WRITE_OPTIONS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            break;
          }
          default: {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(final DialogInterface dialog)
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, listener, cancelListener);
  }

  private void setRingtoneWithPermission(final int type, final int trackIndex)
  {
    // Recorded so onRequestPermissionsResult can finish the request; the type doubles as the
    // permission request code.
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When the system asks for a rationale, the user sees an explanation first and the
      // permission request is made only after OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface di, final int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Request the permission. The result will appear in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(Audio584547.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
              }
              default: {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // With storage permission already granted, the menu type maps straight to a RingtoneManager
      // type: 1 ringtone, 2 notification, 3 alarm.
      switch (type) {
        case 1: {
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  private void setAsSound(final int trackIndex, final int type)
  {
    // External storage must be mounted; otherwise a toast names the sound type that could not be
    // set.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        final AudioItem newSound = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (newSound != null) {
          // Live streams are refused for every type, and ringtones on devices without a phone
          // radio.
          if (newSound.source.isLiveStream()) Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else {
            // SetRingtoneService gets the item, the playlist folder and the type; its RINGTONE_SET
            // and ERROR broadcasts go to SetRingtoneReceiver.
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.solrefen.offline.henzproduction.SetRingtoneService.AUDIO_ITEM", newSound);
            serviceIntent.putExtra("com.solrefen.offline.henzproduction.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.solrefen.offline.henzproduction.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
          }
        } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  @Override
  public final void onTrackSelected(final int trackIndex)
  {
    // A negative index, such as a row without a position, is ignored.
    if (trackIndex < 0) return;
    playTrack(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  private String describeTrack(final AudioItem playlistItem)
  {
    // Title Intro with artist Band and no album or year gives Intro (Band); a remote item then
    // gets a space and its uri appended. Without a title the uri alone is used, and the result is
    // always wrapped in the listening_to string.
    String message = "";
    if (playlistItem != null) {
      String title = playlistItem.title;
      if (title != null && title.length() > 0) {
        String album = playlistItem.album;
        String artist = playlistItem.artist;
        String year = playlistItem.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Inside the parentheses the order is album, artist, year, joined by commas.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) title += ", " + artist;
            if (hasYear) title += ", " + year;
          } else if (hasArtist) {
            title += artist;
            if (hasYear) title += ", " + year;
          } else if (hasYear) title += year;
          title += ")";
        }
        if (playlistItem.isRemote()) message = ((title.length() > 0) ? (title + " ") : title) + playlistItem.uri;
        else message = title;
      } else {
        String filename = playlistItem.uri;
        if (filename != null && filename.length() > 0) message = playlistItem.uri;
      }
    }
    return getString(R.string.listening_to, message);
  }

  private boolean isNewBadHtml(final String htmlPage)
  {
    // A null page never counts as new, so a stream with a null uri goes straight to empty info.
    return htmlPage != null && !htmlPage.equals(lastBadHtml);
  }

  private boolean isCachedFileAvailable(final String uri)
  {
    // True only with a bound cache service, a non-empty uri and an existing file at the path the
    // cache service maps it to.
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
  }

  @Override
  protected Dialog onCreateDialog(final int id)
  {
    // Dialog 3 is the progress shown while info is fetched; dialog 2 shows the result.
    switch (id) {
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling stops the lookup, drops the item and removes the dialog so onCreateDialog
        // builds it again next time.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              removeDialog(3);
            }
          }
        });
        return dialog;
      }
      case 2: {
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface di, final int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Nothing is filled unless track info is marked as showing and the view exists.
        if (!showingTrackInfo || trackInfoView == null) return;
        TextView sectionView;
        // regular title
        sectionView = trackInfoView.findViewById(R.id.title_text);
        // An empty title shows a placeholder string.
        if (sectionView != null) sectionView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

        // track artist
        final View artistHead = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        sectionView = trackInfoView.findViewById(R.id.artist_text);
        // Each section shows its heading, divider and text only when its value is non-empty;
        // otherwise all three are GONE.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (sectionView != null) {
            sectionView.setText(trackInfoArtist);
            sectionView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHead != null) artistHead.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (sectionView != null) sectionView.setVisibility(View.GONE);
        }

        // track album
        View albumHead = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        sectionView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (sectionView != null) {
            sectionView.setText(trackInfoAlbum);
            sectionView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHead != null) albumHead.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (sectionView != null) sectionView.setVisibility(View.GONE);
        }

        // track year
        final View yearHead = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        sectionView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (sectionView != null) {
            sectionView.setText(trackInfoYear);
            sectionView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHead != null) yearHead.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (sectionView != null) sectionView.setVisibility(View.GONE);
        }

        // shoutcast
        final View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        sectionView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHead != null) shoutcastHead.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (sectionView != null) {
            sectionView.setText(trackInfoShoutcast);
            sectionView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHead != null) shoutcastHead.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (sectionView != null) sectionView.setVisibility(View.GONE);
        }

        // track description
        final View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        sectionView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHead != null) descriptionHead.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (sectionView != null) {
            sectionView.setText(trackInfoDescription);
            sectionView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the new text has been applied, restoring the
            // offset saved across recreation.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHead != null) descriptionHead.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (sectionView != null) sectionView.setVisibility(View.GONE);
        }
        break;
      }
      case 3: {
        final AudioItem item = pendingTrackInfoItem;
        // Without an item, removal of the progress dialog is posted to the handler rather than
        // done inside onPrepareDialog.
        if (item == null) {
          if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
          return;
        }

        if (item.source.isLiveStream()) {
          // A stream already known to give no info is shown with empty info and not fetched again.
          if (!isNewBadHtml(item.uri)) {
            showTrackInfo(item, ShoutcastInfo.empty());
            return;
          }
          pendingTrackInfoItem = item;
          HttpInfoTask.Callback httpCallback = new HttpInfoTask.Callback() {
            @Override
            public void onInfoReceived(final ShoutcastInfo info) {
              showTrackInfo(item, info);
            }
          };
          // The callback hands the result to showTrackInfo, which replaces the progress dialog
          // with the info dialog.
          HttpInfoTask httpTask = new HttpInfoTask(httpCallback);
          trackInfoTask = httpTask;
          httpTask.execute(item.uri);
          return;
        }

        pendingTrackInfoItem = item;
        FileInfoTask.Listener fileCallback = new FileInfoTask.Listener() {
          @Override
          public void onInfoLoaded(final String title, final String artist, final String album, final String year) {
            pendingTrackInfoItem = null;
            trackInfoTask = null;
            // The task callback posts to the handler, so the dialog switch and field updates run
            // on the main thread. An empty tag title falls back to the playlist item's title.
            if (handler != null) handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            });
          }
        };
        // Asset tracks are opened from the APK through openFd, with the playlist folder as path
        // prefix when set; folder audio and uri a.mp3 give audio/a.mp3.
        if (item.isAsset()) {
          final AssetInfoLoader loader = new AssetInfoLoader(fileCallback);
          trackInfoTask = loader;
          try
          {
            String path = item.uri;
            // Restored before the playlist loaded, no folder is known and the asset is not found.
            String folder = (playlist != null) ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) path = folder + "/" + path;
            loader.execute(getAssets().openFd(path));
            return;
          } catch(final IOException e) {
            // A missing or unreadable asset drops the lookup and removes the progress dialog.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
            return;
          }
        }
        // Other tracks are read by FileInfoTask from their uri.
        FileInfoTask fileTask = new FileInfoTask(fileCallback);
        trackInfoTask = fileTask;
        fileTask.execute(item.uri);
        break;
      }
    }
  }

  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
  {
    // Cleared at once, so cancelling the progress dialog afterwards finds no task.
    pendingTrackInfoItem = null;
    trackInfoTask = null;

    if (handler != null) handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);

        String shoutcastText = "";

        // Stream info fills the title and a block of status lines; without it only the item title
        // is shown.
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
          String nl = System.getProperty("line.separator");
          // With stream title Live Set, the title reads the item title, a blank line, then Live
          // Set.
          trackInfoTitle = (shoutcast.getStreamTitle().length() > 0) ? (item.title + nl + nl + shoutcast.getStreamTitle()) : item.title;
          // A non-zero status shows online, zero offline.
          String statusLine = getString((shoutcast.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
          String listenersLine = getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + nl;
          String peakLine = getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + nl;
          String maxListenersLine = getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + nl;
          String bitrateLine = getString(R.string.metadata_bitrate, shoutcast.bitrate);

          shoutcastText = statusLine + listenersLine + peakLine + maxListenersLine + bitrateLine;
        } else {
          trackInfoTitle = item.title;
          shoutcastText = "";
        }

        // Artist, album and year are blank for streams, so onPrepareDialog hides those sections.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // description
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(2);
        // A page that could not be read is remembered, so it is not fetched again.
        if (shoutcast == null && isNewBadHtml(item.uri)) lastBadHtml = item.uri;
      }
    });
  }

  /** Forgets the running lookup and the item it was for. */
  void resetTrackState()
  {
    pendingTrackInfoItem = null;
    trackInfoTask = null;
  }

  /** Fills the info dialog's views from the trackInfo fields and scrolls it back to the top. */
  void refreshTrackViews()
  {
    trackInfoScrollY = 0;
    updateTrackInfoViews();
  }

  /** Refills the info dialog's views as onPrepareDialog does; nothing while none is showing. */
  void updateTrackInfoViews()
  {
    // The views filled are trackInfoView's; the dialog passed only gets this owner.
    if (showingTrackInfo && trackInfoView != null) onPrepareDialog(2, new Dialog(this));
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Request code for the write-settings screen, separate from the permission codes 1 to 3.
   */
  private final static int WRITE_OPTIONS = 50;

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    final SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null) {
      // Written by setShuffleMode under PLAYLIST_MODE, SEQUENTIAL by default; a stored name that
      // is not a constant makes valueOf throw.
      String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(name);
    }
    // The fallback to the playlist, then the service, then SEQUENTIAL applies only when no
    // preferences object is available.
    if (shuffleMode == null) {
      if (playlist != null) shuffleMode = playlist.shuffleMode;
      else if (audioService != null) shuffleMode = audioService.getShuffleMode();
      else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    final SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
      // Same scheme as shuffle: REPEAT_MODE key, OFF by default, then playlist, service and OFF as
      // fallbacks.
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    if (repeatMode == null) {
      if (playlist != null) repeatMode = playlist.repeatMode;
      else if (audioService != null) repeatMode = audioService.getRepeatMode();
      else repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    // SEQUENTIAL and other modes reset the drawable and use the inactive tint; SHUFFLE keeps the
    // drawable and takes the accent.
    if (shuffleButton != null) switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default: {
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message)
  {
    // Both the activity playlist and the service playlist get the mode, and each is shuffled when
    // SHUFFLE is chosen.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }

    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service playlist is shuffled only when there is no activity playlist or
        // sharesOrderWith reports that it does not share this playlist's order.
        if (playlist == null ||
            !servicePlaylist.sharesOrderWith(playlist)) servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    // The mode is committed to preferences, where getSavedShuffleMode and the shuffle button read
    // it.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatButton = findViewById(R.id.indicator_repeat);
    // ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ
    // only in tint, accent versus inactive.
    if (repeatButton != null) switch (repeatMode) {
      case OFF:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default: {
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message)
  {
    // The service gets the mode through its setter, the playlist through its field.
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  private SharedPreferences getPrefs()
  {
    // Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
    return getSharedPreferences("com.solrefen.offline.henzproduction.AudioActivity", Context.MODE_PRIVATE);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu appMenu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, appMenu);
    // When visible, the share item is pinned to the toolbar with its icon; otherwise it is
    // removed.
    if (shareMenuVisible) {
      final MenuItem shareItem = appMenu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else appMenu.removeItem(R.id.share);
    // The refresh item is kept only while the playlist is expandable; a spinner requested before
    // the menu existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = appMenu.findItem(R.id.refresh);
      if (startProgressWhenReady) startRefreshAnimation();
    } else {
      refreshMenuItem = null;
      appMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, appMenu, false);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    boolean processed = false;
    int itemId = item.getItemId();
    switch (itemId) {
      // Repeat entries act only when a playlist exists; shuffle entries always apply but leave
      // processed false, so the superclass also sees them.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      default: {
        if (itemId == R.id.goto_current_track) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          processed = true;
        } else if (itemId == R.id.refresh) {
          // Refresh saves the scroll position before expanding again, so refreshPlaylistView can
          // return to it.
          savePlaylistState();

          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
          processed = true;
        } else if (itemId == R.id.share) {
          // The share text prefers the service's now-playing text plus the uri of a remote item,
          // then the playlist's current item, then a generic line with the app name.
          String message = "";
          if (audioService != null && audioService.isTrackLoaded()) {
            String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
              message = getString(R.string.listening_to, nowPlayingText);
            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null && nowPlaying.isRemote()) {
              if (message.length() > 0) message += " ";
              message += nowPlaying.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem nowPlaying = playlist.getCurrentItem();
            message = describeTrack(nowPlaying);
          }
          if (message.length() == 0) message = getString(R.string.listening_to, AppInfo.getAppName(this, shareTextRes));

          Intent it = new Intent(Intent.ACTION_SEND);
          it.setType("text/plain");
          it.putExtra(Intent.EXTRA_TEXT, message);
          startActivity(it);
          processed = true;
        } else if (itemId == R.id.stop) {
          if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          processed = true;
        }
        break;
      }
    }
    if (!processed) if (super.onOptionsItemSelected(item)) return true;
    return processed;
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu appMenu)
  {
    // Each time the menu opens, the submenu entries matching the saved modes are checked.
    MenuItem menuItem = appMenu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        int shuffleModeItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        menuItem = subMenu.findItem(shuffleModeItem);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }

    menuItem = appMenu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int repeatModeItem = R.id.repeat_mode_off;
        // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        switch (repeatMode) {
          case ONE_TRACK: {
            repeatModeItem = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            repeatModeItem = R.id.repeat_mode_all;
            break;
          }
        }
        menuItem = subMenu.findItem(repeatModeItem);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(appMenu);
  }

  private void showToast(final String message)
  {
    if (message != null && message.length() > 0) {
      // Created once with empty text and reused for every message.
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private String getSoundTypeName(final int type)
  {
    int typeNameRes;
    // Only the three RingtoneManager types are accepted; any other value throws
    // IllegalArgumentException.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeNameRes = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeNameRes = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        typeNameRes = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(typeNameRes);
  }

  @Override
  protected void onDestroy()
  {
    // Cancels a running lookup and drops the references to its item and to the service.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  // Reconciles the cache state of each track with the files on disk and the player state.
  final class PlaylistCacheTask extends AsyncTask
  {
    Audio584547 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Runs on a background thread and reads the activity's playlist, audioService and
      // cacheService fields directly.
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null) {
        // Storage and network status are sampled once for the whole pass.
        boolean storageAvailable = DeviceStatus.isStorageAvailable();
        boolean networkAvailable = DeviceStatus.isNetworkAvailable();
        // With a bound service the pass also updates the now-playing track's state; without one it
        // only reconciles cached flags with the files.
        if (activity.audioService != null) {
          boolean isServicePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
          // Off the service playlist, nowPlaying is AudioItem.empty(), and isNowPlaying only
          // counts together with isServicePlaylist.
          AudioItem nowPlaying = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isNowPlaying = track.sameAs(nowPlaying);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // A track flagged downloaded whose file is gone, or whose storage is unavailable,
                // is marked not cached. A track only in state DOWNLOADED is flagged cached if its
                // file exists, or reset to NONE if not.
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath))) {
                    activity.cacheService.setItemCached(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                    activity.cacheService.setItemCached(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // Queued tracks are downloaded when the network is available; tracks still marked
                // PLAYING or STREAMING that are not the service's current track become STOPPED.
                CacheItem.CacheState state = cacheItem.state;
                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.source.isLiveStream()) {
                    activity.cacheService.download(track.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isNowPlaying)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The now-playing track becomes STREAMING or PLAYING while playing and PAUSED while
              // paused; in any other service state its entry is left as it is.
              if (isServicePlaylist && isNowPlaying) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the downloaded flag is reconciled with storage, and changed is
          // set for every entry that was updated.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                    continue;
                  }
                  activity.cacheService.setItemCached(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                    activity.cacheService.setItemCached(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // The list is redrawn only when the pass finished without being cancelled and changed
      // something.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
