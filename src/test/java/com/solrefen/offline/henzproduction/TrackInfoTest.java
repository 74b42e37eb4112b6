/*
 * Drives the track-info action of four screens and checks the sections of the resulting dialog.
 * Each test builds a playlist or a saved playlist file, points stream tracks at local HttpServer
 * instances, and registers fake tags for assets. It then selects the context item and polls the
 * main looper until the info dialog shows. The fields asked, servers and runServices are per-test
 * state that the helpers share. stopServers runs after every test whether it passed or not.
 */
package com.solrefen.offline.henzproduction;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Track info of the four screens, with stream servers on this machine and tags in the retriever. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line sections are built with this separator, which matches how the dialog
     * joins its lines.
     */
    private static final String NL = System.lineSeparator();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Counts requests to /7.html across all servers of a test, so a test can prove that a page is
     * not fetched again.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * When true, waitFor also creates and runs any service the activity starts; only the two
     * list-screen tests set it, after setup.
     */
    private boolean runServices;

    @Before
    public void bindAudioService() {
        // Registers the binder of a real AudioService, so that the screens' bindService calls
        // connect without a running service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
    }

    @After
    public void stopServers() {
        // A delay of 0 stops each server at once, without waiting for open exchanges.
        servers.forEach(server -> server.stop(0));
    }

    /** The address of a stream whose server answers /7.html with this status and body. */
    private String server(int code, String body, CountDownLatch hold) throws Exception {
        // Port 0 picks a free port, and backlog 0 uses the system default, so tests never clash on
        // an address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The request is counted before the hold, so a request made by a lookup that is later
            // cancelled still counts.
            asked.incrementAndGet();
            try {
                // Waits at most five seconds; a latch already at zero returns at once.
                hold.await(5, SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = body.getBytes(UTF_8);
            // HttpServer treats -1 as no response body, while 0 would mean a chunked body of
            // unknown length, so an empty body must be sent as -1.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        // Only the path /7.html has a handler; other paths get the server's default not-found
        // reply.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private String server(int code, String body) throws Exception {
        // A zero-count latch means the response is never held.
        return server(code, body, new CountDownLatch(0));
    }

    /** Tracks as (type, uri, title, description) fours, in the asset folder Audio584335. */
    private static Playlist playlist(String... tracks) {
        // The argument count must be a multiple of four: a fifth item gives n = 1 but i / 4 = 1,
        // which indexes past the column and throws.
        int n = tracks.length / 4;
        String[][] columns = new String[4][n];
        for (int i = 0; i < tracks.length; i++) {
            // For ("stream", url, "Radio", "Live", "asset", ...), index 0 goes to columns[0][0]
            // and index 4 goes to columns[0][1], so each column collects one field of every track.
            columns[i % 4][i / 4] = tracks[i];
        }
        // The columns are passed as uri, title, description, type, so the type column moves from
        // first to last.
        return new Playlist.Builder("test", "Audio584335/test")
                .addTracks(columns[1], columns[2], columns[3], columns[0]).build();
    }

    private static <A extends Activity> A withPlaylist(A activity, Playlist playlist) {
        // Overwrites the private field by name, replacing whatever the activity loaded during
        // setup; renaming that field breaks every test that uses this helper.
        ReflectionHelpers.setField(activity, "playlist", playlist);
        return activity;
    }

    private static void tags(String asset, String title, String artist, String album) throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
        // The key depends only on the start offset. The code under test, which opens the same
        // asset through its own descriptor, therefore finds the metadata registered here.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        // Every tagged asset gets the same year, which one test asserts.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
        // The descriptor can be closed once the metadata is registered, because the key does not
        // depend on it.
        fd.close();
    }

    /**
     * The context menu's "track info" item for the track. Robolectric prepares a managed dialog
     * only when it creates it, so the info dialog of an earlier request is removed first.
     */
    private static void trackInfo(Activity activity, int index) {
        activity.removeDialog(2);
        // The item id carries the track's index in the playlist.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // A progress dialog must show at once, before any lookup finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Up to 250 rounds of 20 ms looper time plus 20 ms real sleep, about five seconds of wall
        // time before the final assert fails. The sleep lets server and background threads
        // progress between looper steps.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            // Runs every queued started service, creating it and calling onStartCommand with flags
            // 0 and start id 1, until the queue is empty.
            for (Intent s; runServices && (s = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(Class.forName(s.getComponent().getClassName())
                        .asSubclass(Service.class), s).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Repeats the check after the loop, so a timeout fails the test instead of passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    private Dialog waitForInfo() throws Exception {
        // The progress dialog is a platform ProgressDialog, so this type check waits specifically
        // for the info dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A section's text, or null when it is hidden. */
    private static String text(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Both GONE and INVISIBLE give null; the view must exist in the layout or this throws.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static String status(Activity a, int online, int current, int unique, int peak, int max, int bitrate) {
        // The online or offline line comes first, then current and unique listeners, peak, maximum
        // and bitrate, one per line.
        return a.getString(online) + NL + a.getString(R.string.metadata_current_listeners, current, unique)
                + NL + a.getString(R.string.metadata_peak_listeners, peak)
                + NL + a.getString(R.string.metadata_max_listeners, max)
                + NL + a.getString(R.string.metadata_bitrate, bitrate);
    }

    @Test
    public void streamStatusIsShownAndABadPageIsNotAskedAgain() throws Exception {
        // The body fields map as current 3, status 0 (offline), peak 9, max 100, unique 2, bitrate
        // 128, then the song. The song keeps its comma, so everything after the sixth comma
        // belongs to it.
        Audio584337 a = withPlaylist(Robolectric.buildActivity(Audio584337.class).setup().get(), playlist(
                "stream", server(200, "<html><body>3,0,9,100,2,128,Song, part two</body></html>"), "Radio", "Live",
                "stream", server(200, "<html><body>Not a status page</body></html>"), "Down", "Gone"));
        trackInfo(a, 0);
        waitForInfo();
        // The title section is the track title, a blank line, then the current song.
        assertEquals("Radio" + NL + NL + "Song, part two", text(R.id.title_text));
        assertEquals(status(a, R.string.metadata_status_offline, 3, 2, 9, 100, 128), text(R.id.shoutcast_text));
        assertEquals("Live", text(R.id.description_text));

        // The second page is not a status page: no status section shows. The second round must not
        // fetch it again.
        for (int round = 0; round < 2; round++) {
            trackInfo(a, 1);
            waitForInfo();
            assertEquals("Down", text(R.id.title_text));
            assertNull(text(R.id.shoutcast_text));
            assertEquals("Gone", text(R.id.description_text));
        }
        // One request for each track; the repeated request for the bad page is not made.
        assertEquals(2, asked.get());
    }

    @Test
    public void audio584547RemembersAFailingServerAndKeepsArtistAndAlbumApart() throws Exception {
        // The title tag is empty, so the playlist title is kept, while artist and album come from
        // tags.
        tags("Audio584335/low_tone.wav", "", "The artist", "The album");
        Audio584547 a = withPlaylist(Robolectric.buildActivity(Audio584547.class).setup().get(), playlist(
                "stream", server(500, ""), "Down", "Gone", "asset", "low_tone.wav", "Low", ""));
        // The server answers 500; the second round reuses that outcome, and asked stays at 1.
        for (int round = 0; round < 2; round++) {
            trackInfo(a, 0);
            waitForInfo();
            assertEquals("Down", text(R.id.title_text));
            assertNull(text(R.id.shoutcast_text));
        }
        assertEquals(1, asked.get());

        trackInfo(a, 1);
        waitForInfo();
        assertEquals("Low", text(R.id.title_text));
        assertEquals("The artist", text(R.id.artist_text));
        assertEquals("The album", text(R.id.album_text));
    }

    @Test
    public void tagsAreShownWithEmptySectionsHiddenAndTheFileTitleWins() throws Exception {
        // The tagged title replaces the playlist title "Low", and the empty album tag leaves its
        // section hidden.
        tags("Audio584335/low_tone.wav", "Tagged title", "Someone", "");
        Audio584337 a = withPlaylist(Robolectric.buildActivity(Audio584337.class).setup().get(), playlist(
                "asset", "low_tone.wav", "Low", "A tone", "file", "/no/such/file.mp3", "Missing", ""));
        trackInfo(a, 0);
        waitForInfo();
        assertEquals("Tagged title", text(R.id.title_text));
        assertEquals("Someone", text(R.id.artist_text));
        assertNull(text(R.id.album_text));
        assertEquals("2019", text(R.id.year_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("A tone", text(R.id.description_text));

        trackInfo(a, 1);
        waitForInfo();
        assertEquals("Missing", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertNull(text(R.id.year_text));
        assertNull(text(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws Exception {
        // Holds the server reply so the lookup is still pending when the progress dialog is
        // cancelled.
        CountDownLatch hold = new CountDownLatch(1);
        Audio584337 a = withPlaylist(Robolectric.buildActivity(Audio584337.class).setup().get(),
                playlist("stream", server(200, "<body>1,1,1,1,1,1,x</body>", hold), "Radio", ""));
        trackInfo(a, 0);
        // The task is kept before cancelling, because the cancel clears a.infoTask, as the last
        // assert checks.
        TrackInfoTask<?, ?> task = a.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        // Runs the cancel handling that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the held request, so the server thread ends without waiting the full five
        // seconds.
        hold.countDown();
        assertTrue(task.isCancelled());
        assertNull(a.infoTask);
    }

    @Test
    public void theInfoDialogKeepsItsContentAndScrollOverRecreation() throws Exception {
        ActivityController<Audio584337> screen = Robolectric.buildActivity(Audio584337.class).setup();
        // Eighty description lines make the content taller than the scroll view; otherwise
        // scrollTo(0, 120) would have no effect.
        withPlaylist(screen.get(), playlist("file", "/x.mp3", "Deep", String.join("\n", Collections.nCopies(80, "line"))));
        trackInfo(screen.get(), 0);
        ScrollView scroll = (ScrollView) waitForInfo().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());

        screen.recreate();
        // The framework shows a managed dialog again after recreation; Robolectric does not.
        screen.get().showDialog(2);
        // The scroll position is restored after layout on the looper, so it is polled rather than
        // read at once.
        waitFor(() -> ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).getScrollY() == 120);
        assertEquals("Deep", text(R.id.title_text));
    }

    @Test
    public void aTagLookupPendingOverRecreationBeforeThePlaylistLoadedEndsQuietly() throws Exception {
        ActivityController<Audio584547> screen = Robolectric.buildActivity(Audio584547.class).setup();
        // Only the first activity gets the playlist; the recreated one has none when the progress
        // dialog is prepared.
        withPlaylist(screen.get(), playlist("asset", "low_tone.wav", "Low", ""));
        trackInfo(screen.get(), 0);
        screen.recreate();
        // The framework prepares the restored progress dialog again; the playlist is not loaded yet.
        screen.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The pending item is dropped instead of being looked up against a missing playlist.
        assertNull(screen.get().pendingTrackInfoItem);
    }

    @Test
    public void audio584335ListsItsSavedPlaylistAndShowsInfoThroughItsHelpers() throws Exception {
        // The current playlist is static and outlives earlier tests, so it is cleared to force
        // loading from the saved file.
        Audio584335_PlaylistManager.setCurrentPlaylist(null);
        new Playlist.PlaylistLoader(playlist("stream", server(200, "<body>5,1,7,50,4,64,News</body>"), "Radio", "Live",
                "asset", "missing.wav", "Gone", "")).save(app, "Audio584335_playlist.json");
        Audio584335 a = Robolectric.buildActivity(Audio584335.class).setup().get();
        // Enabled after setup: services that setup started are run by the first waitFor.
        runServices = true;
        RecyclerView list = Audio584337Test.list(a);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Radio", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        list.getChildAt(0).performClick();
        waitForInfo();
        // The status fields map as current 5, online 1, peak 7, max 50, unique 4, bitrate 64, then
        // the song "News".
        assertEquals("Radio" + NL + NL + "News", text(R.id.title_text));
        assertEquals(status(a, R.string.metadata_status_online, 5, 4, 7, 50, 64), text(R.id.shoutcast_text));

        list.getChildAt(1).performClick();
        // The asset does not exist, so the lookup ends in a toast instead of a dialog.
        waitFor(() -> a.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void audio584541ExpandsItsTracksAndShowsTagsThroughItsHelpers() throws Exception {
        Audio584541_PlaylistManager.setCurrentPlaylist(null);
        tags("Audio584541/short_tone.wav", "Tagged", "Someone", "An album");
        Audio584541 a = Robolectric.buildActivity(Audio584541.class).setup().get();
        runServices = true;
        RecyclerView list = Audio584337Test.list(a);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Short tone", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // Waits until the expanded playlist has been saved, which shows that loading has finished
        // before a track is clicked.
        waitFor(() -> app.getFileStreamPath("Audio584541_playlist.json").exists());

        list.getChildAt(0).performClick();
        waitForInfo();
        // Here the playlist title stays, even though the title tag is "Tagged"; only artist and
        // album come from the tags.
        assertEquals("Short tone", text(R.id.title_text));
        assertEquals("Someone", text(R.id.artist_text));
        assertEquals("An album", text(R.id.album_text));
        assertEquals("Half a second at 440 Hz", text(R.id.description_text));
    }
}
