/*
 * Owns at most one MediaPlayer at a time, plus the playlist it plays from. Commands arrive on the
 * main thread, through onStartCommand or through calls on the bound service. Every new track goes
 * through load, which releases the old player, announces the track, switches to Preparing,
 * requests audio focus and prepares asynchronously; onPrepared then applies startPosition and
 * starts playback. setState mirrors each state into the playlist and broadcasts it. Both
 * setDataSource failures and player errors go through fail, which stops the service and broadcasts
 * a message naming the track.
 */
package com.solrefen.offline.henzproduction;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a {@link MediaPlayer}: bundled assets of the playlist's
 * folder, local files, remote files and live streams. Screens bind to it for its state and send
 * it the actions below with startService; it reports through local broadcasts (STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR). At the end of a track it
 * moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * EXTRA_STATE carries these constants by name(), so receivers match on these exact spellings.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.solrefen.offline.henzproduction.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // The running service, for the playlist managers' static calls. Main thread only.
    private static AudioService instance;

    /**
     * Where the next track starts, in milliseconds; used once when it is prepared. A seek before
     * the track is ready lands here.
     */
    public int startPosition;

    // Resume when the audio focus that paused playback comes back.
    private boolean autoResume;

    /**
     * The playlist can be null until a screen sets it; play, PREV, NEXT and onCompletion check for
     * that.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer. Position, duration and seeks check
     * it before touching the player.
     */
    private boolean prepared;
    /**
     * setState and replacePlaylistOnMainThread copy this value into the playlist's state.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /**
     * Called on a playlist manager's worker thread with a playlist read from its file.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        replacePlaylistOnMainThread(loaded);
    }

    /**
     * Called on a playlist manager's worker thread once a playlist has been expanded.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        replacePlaylistOnMainThread(expanded);
    }

    // A newer copy of the service's playlist replaces it, keeping the track being played current.
    private static void replacePlaylistOnMainThread(final Playlist newPlaylist) {
        // The work is posted to the main thread, where instance and playlist are otherwise used,
        // so the worker thread never touches service state.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                // Only a different object that isSame reports as the same playlist is taken. An
                // unrelated playlist, the same object, or a moment with no running service changes
                // nothing.
                if ((service != null) && (service.playlist != null) && (service.playlist != newPlaylist)
                        && service.playlist.isSame(newPlaylist)) {
                    if (service.currentItem != null) {
                        // The track being played is looked up in the new copy, so the copy's
                        // current index follows it. If the track is not found, the copy keeps its
                        // own index.
                        final int index = newPlaylist.indexOf(service.currentItem);
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The state is carried over so the new copy reports the service's playback
                    // state.
                    newPlaylist.state = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is cleared in onDestroy only while it still refers to this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 is used when no index was sent; play replaces any index it finds invalid.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && (playlist != null)) {
            playlist.previous();
            playCurrent();
        } else if (ACTION_NEXT.equals(action) && (playlist != null)) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Focus is abandoned even if it was never requested, which covers every way the service
        // ends.
        audioManager.abandonAudioFocus(this);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only the reference changes; the loaded track and the state stay as they are until the next
     * command.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track is played from the network. */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isRemote();
    }

    /** True once the current track is prepared, so it has a duration and a position. */
    public boolean isTrackLoaded() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its uri when it has none; empty without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
    }

    /** Milliseconds into the loaded track, or -1. */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, since releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the loaded track in milliseconds, or -1. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(final int millis) {
        // Before preparation there is nothing to seek, so the position waits in startPosition for
        // onPrepared. For example, seekTo(30000) while Preparing starts the track 30 seconds in.
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else {
            startPosition = millis;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Plays the track at index, or the current one (the first if none) for an index outside the
    // list. A paused track resumes; the track already playing goes on.
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        // For example, with 5 tracks and current index 2, play(-1) plays track 2; with no valid
        // current index it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        final AudioItem item = playlist.getItem(index);
        // The current index is updated even when the same track simply goes on below.
        playlist.setCurrentIndex(index);
        // The same track while Playing or Preparing is left alone, so a repeated play does not
        // restart it, and only Paused resumes. After a stop the track is always loaded again.
        if (AudioItem.same(item, currentItem) && (state != PlaybackState.Stopped)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        load(item);
    }

    private void playCurrent() {
        // If there is no current item after a move, playback stops and the service stops itself.
        final AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            load(item);
        } else {
            stop();
        }
    }

    private void load(final AudioItem item) {
        // The old player is released first, so two players never exist at once and prepared reads
        // false until the new track is ready.
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlaybackState.Preparing);

        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are read from the playlist's folder in the app's assets; for
                // example, folder music with uri a.mp3 opens music/a.mp3.
                final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource has returned.
                    afd.close();
                }
            } else {
                // A local file path, or the http address of a remote file or live stream.
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once. Because the player was created on the main thread,
            // onPrepared or onError follows there.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void resume() {
        // Focus is requested again, since it may have been given up or lost during the pause.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Only a playing track pauses. A pause during Preparing is ignored, and the track still
        // starts once prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        // Stopped is broadcast only on a real change, so repeated stops send nothing.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // This ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    // The track cannot be played: playback stops and the error is reported.
    private void fail() {
        final String name = getNowPlayingText();
        stop();
        // The error is sent after stop, so receivers already hold the Stopped state when it
        // arrives.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there was no player.
        prepared = false;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        // Only a positive startPosition seeks. It is then reset, so the next track starts at 0
        // unless another early seek comes first.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
        // Broadcasting right after start lets screens show a position restored from startPosition.
        broadcastPosition(mp.getCurrentPosition());
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // ONE_TRACK plays the track again, ALL_TRACKS wraps after the last one, OFF stops there.
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // The service resumes only when autoResume is set, and the flag is cleared either way,
            // so one regain resumes at most once.
            if (autoResume && (state == PlaybackState.Paused)) {
                resume();
            }
            autoResume = false;
        } else if (state == PlaybackState.Playing) {
            // A short loss (a call, a notification) resumes afterwards; a lasting one does not.
            autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
            pause();
        }
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // EXTRA_PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcastPosition(final int millis) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
    }

    private void broadcast(final Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
