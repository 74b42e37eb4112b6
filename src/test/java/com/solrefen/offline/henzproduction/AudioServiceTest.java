/*
 * Drives playback through the Audio584337 screen against one real AudioService created per test,
 * whose binder every bind receives. Intents that the screen starts are handed to that same
 * service, or to a fresh SetRingtoneService, by run, which keeps screen and service sharing a
 * single state. Each local broadcast is recorded in heard as the last part of its action, plus its
 * state extra when present. Playback time is advanced with the simulated clock. The last test uses
 * a fake media store provider to check the sound files and defaults the ringtone service writes.
 */
package com.solrefen.offline.henzproduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.content.res.AssetFileDescriptor;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Playback as a user drives it from the Audio584337 screen (tracks of 2 s each). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private AudioService service;
    private Audio584337 screen;

    @Before
    public void setUp() {
        // Every media source reports a 2000 ms duration and no preparation delay, which the 0:02
        // totals and 2100 ms waits below rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService to AudioService gets this instance's binder, so screen and test observe
        // the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.solrefen.offline.henzproduction.broadcast." + action);
        }
        filter.addAction("com.solrefen.offline.henzproduction.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.solrefen.offline.henzproduction.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String state = intent.getStringExtra("com.solrefen.offline.henzproduction.extra.STATE");
                // E.g. a state-changed action with state Playing is recorded as STATE_CHANGED
                // Playing.
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (state != null ? " " + state : ""));
            }
        }, filter);
    }

    private void open() {
        screen = Robolectric.buildActivity(Audio584337.class).setup().get();
        run();
    }

    // Idles the main thread and hands the services the intents the screen started.
    private void run() {
        // Only AudioService and SetRingtoneService intents are acted on, and any other intents are
        // taken off the queue and dropped. AudioService intents go to the single instance, and the
        // looper is idled after each one so its broadcasts arrive in order.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Waits for SetRingtoneService, which works on its own thread.
    private String ringtoneResult() throws InterruptedException {
        // Polls at most 500 times at 20 ms, about ten seconds, idling each time so a broadcast
        // posted to the main looper is delivered. It returns null on timeout and removes what it
        // returns, so a later call waits for a new result.
        for (int i = 0; i < 500 && heard.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard.isEmpty() ? null : heard.remove(0);
    }

    private void play(Duration time) {
        // idleFor advances the simulated clock, so position updates and track completion fire as
        // if that time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        run();
    }

    private void tap(int row) {
        Audio584337Test.row(screen, row).performClick();
        run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingATrackPlaysIt() {
        open();
        tap(1);

        // A tap changes the track and its text, prepares, starts playing and then reports the
        // position, in this order.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED"), heard);
        assertEquals("Evening tone", text(R.id.track_title));
        // The 2000 ms duration shows as 0:02, and the seekbar's max is the duration in
        // milliseconds.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(2000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // After 1100 ms the current time shows 0:01, so partial seconds are dropped.
        play(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsActOnTheServicePlaylist() {
        open();
        tap(0);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the current time is hidden but keeps its space in the layout.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Evening tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning tone", service.getNowPlayingText());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a user drag to 1500 ms, which shows as
        // 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        // Stop comes from the options menu, and afterwards the duration reads -1 and the play
        // button is shown again.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        run();
        assertTrue(service.isStopped());
        assertEquals(-1, service.getDuration());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void endOfTrackMovesOnAsRepeatSays() {
        open();
        // Repeat off: the next track follows, and the last one ends playback.
        tap(2);
        // 2100 ms passes the 2000 ms end of a track, so track 2 gives way to the live stream, and
        // the live stream, being last, stops playback.
        play(Duration.ofMillis(2100));
        assertEquals("Live stream", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        play(Duration.ofMillis(2100));
        assertTrue(service.isStopped());

        click(R.id.indicator_repeat);
        tap(1);
        play(Duration.ofMillis(2100));
        // With repeat on the current track, track 1 starts again when it ends.
        assertEquals("Evening tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        tap(3);
        play(Duration.ofMillis(2100));
        // A second tap on repeat makes the last track wrap round to the first.
        assertEquals("Morning tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableTrackEndsInError() {
        // Preparing the live stream's address throws, which the service reports as ERROR before it
        // stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/"), new IOException("refused"));
        open();
        tap(3);

        assertEquals("ERROR", heard.get(heard.size() - 1));
        assertTrue(service.isStopped());
        assertEquals("Unable to play Live stream", text(R.id.track_title));

        // A track that fails while it plays ends the same way.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The error is scheduled 500 ms into each track, so a 600 ms wait triggers it while
            // Morning tone plays.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        tap(0);
        play(Duration.ofMillis(600));
        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning tone", text(R.id.track_title));
    }

    @Test
    public void anotherPlaylistLeavesTheScreenIdle() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio584337/elsewhere";
        Playlist other = builder.addTracks(new String[] {"morning_tone.wav"}, new String[] {"Elsewhere"},
                new String[] {""}, new String[] {"asset"}).build();
        // A playlist with another name is set and played before the screen opens, so the screen
        // treats the service's playlist as not its own: no track title and a disabled seekbar.
        service.setPlaylist(other);
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        open();

        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // The next button still acts on the service's current playlist rather than replacing it.
        click(R.id.next);
        assertEquals(other, service.getPlaylist());
        assertEquals("Elsewhere", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertTrue(Audio584337Test.row(screen, 0).isActivated());
    }

    @Test
    public void playlistReloadedByItsManagerKeepsTheTrackPlaying() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio584337/playlist";
        Playlist playlist = builder.fromResources(app, R.array.Audio584337_track_files, R.array.Audio584337_track_titles,
                R.array.Audio584337_track_descriptions, R.array.Audio584337_track_types).build();
        // A copy of the screen's own playlist is saved as copy.json for the manager to load.
        new Playlist.PlaylistLoader(playlist).save(app, "copy.json");
        service.setPlaylist(playlist);
        // Track 1 is playing before the reload.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.solrefen.offline.henzproduction.extra.TRACK_INDEX", 1), 0, 1);

        Robolectric.buildService(Audio584337_PlaylistManager.class,
                Audio584337_PlaylistManager.createLoadIntent(app, "copy.json")).create().startCommand(0, 1);
        // The manager loads on another thread, so the loop polls, for about ten seconds at most,
        // until the service holds a new playlist object.
        for (int i = 0; i < 500 && service.getPlaylist() == playlist; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The reloaded playlist keeps the current index, and playback goes on.
        assertNotSame(playlist, service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    // Picks a sound kind from a track's context menu.
    private void setSound(int group, int track) {
        // The group id picks the sound kind and the item id picks the track row, e.g. group 2 and
        // id 1 set the second track as the notification sound.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    @Test
    public void contextMenuSetsTrackAsNotificationSound() throws Exception {
        // The fake provider takes the media authority, so the service's inserts and file writes
        // land in its rows and in the cache directory.
        Robolectric.buildContentProvider(MediaStoreFake.class).create("media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is reported mounted and write permission is granted before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        setSound(2, 1);

        assertEquals("RINGTONE_SET", ringtoneResult());
        // The notification default now points at a fake row titled Evening tone, whose file holds
        // the asset's full length.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("Evening tone", MediaStoreFake.rows.get(sound).getAsString(MediaStore.MediaColumns.TITLE));
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio584337/evening_tone.wav")) {
            assertEquals(asset.getLength(), new File(app.getCacheDir(), sound.getLastPathSegment()).length());
        }

        // A live stream is refused by the screen.
        setSound(3, 3);
        // The screen refuses the live stream itself and says so in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("live stream"));

        // A track whose audio is gone cannot be set.
        Robolectric.buildService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra("com.solrefen.offline.henzproduction.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET))
                .putExtra("com.solrefen.offline.henzproduction.SetRingtoneService.AUDIO_FOLDER", "Audio584337")
                .putExtra("com.solrefen.offline.henzproduction.SetRingtoneService.RINGTONE_TYPE",
                        RingtoneManager.TYPE_ALARM)).create().startCommand(0, 1);
        // Started directly with an asset that doesn't exist, the service reports ERROR and leaves
        // the alarm sound unset.
        assertEquals("ERROR", ringtoneResult());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** The media store: its entries, and their files in the cache directory. */
    public static class MediaStoreFake extends ContentProvider {
        /**
         * Shared by all instances and cleared whenever a provider is created.
         */
        static final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new id is the current row count plus one, e.g. the first insert gets id 1.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues values = rows.get(uri);
            return (values == null) ? null : values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A row's file is the cache-directory file named by the URI's last segment, and it is
            // created on open when missing.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into the stored row and reports one row changed.
            rows.get(uri).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return (rows.remove(uri) != null) ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries return no cursor.
            return null;
        }
    }
}
