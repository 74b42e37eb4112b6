/*
 * Checks Playlist and AudioItem directly, without the services. The tests cover stepping through
 * tracks under each repeat and shuffle mode, identity and lookup by item or by uri, an item's
 * round trip through a Parcel, and building playlists from resources, from a remote playlist file
 * and from saved JSON. Most tests build from the 337 screen's arrays through tracks and step
 * through the result with walk, which records the index reached after each call to next.
 */
package com.solrefen.offline.henzproduction;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The playlist rules the screens and the service rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The 337 screen's four tracks: three assets and a stream. */
    private Playlist tracks(Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio584337/list";
        builder.repeatMode = repeat;
        return builder.fromResources(app, R.array.Audio584337_track_files, R.array.Audio584337_track_titles,
                R.array.Audio584337_track_descriptions, R.array.Audio584337_track_types).build();
    }

    /**
     * Because an index is recorded after every next, a -1 in the result marks the point where the
     * playlist ran out of tracks.
     */
    private List<Integer> walk(Playlist playlist, Playlist.AdvanceReason reason, int steps) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            playlist.next(reason);
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = tracks(Playlist.RepeatMode.OFF);
        // The first next lands on 0, so a new playlist starts before its first track; under OFF
        // the walk continues 1, 2, 3 and then gives -1.
        assertEquals(asList(0, 1, 2, 3, -1), walk(off, Playlist.AdvanceReason.AUTOMATIC, 5));
        off.setCurrentIndex(0);
        // Under OFF, previous at index 0 stays at 0 instead of wrapping.
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = tracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps: from 2 the next two steps are 3 and then 0, and previous from 0 goes
        // back to 3.
        assertEquals(asList(3, 0), walk(all, Playlist.AdvanceReason.AUTOMATIC, 2));
        all.previous();
        assertEquals(3, all.getCurrentIndex());

        Playlist one = tracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 on automatic advance, but a MANUAL next still moves on to 2.
        assertEquals(asList(1, 1), walk(one, Playlist.AdvanceReason.AUTOMATIC, 2));
        assertEquals(asList(2), walk(one, Playlist.AdvanceReason.MANUAL, 1));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist shuffled = tracks(Playlist.RepeatMode.OFF);
        Playlist plain = tracks(Playlist.RepeatMode.OFF);
        // Two playlists built from the same arrays start out in the same order.
        assertTrue(shuffled.sharesOrderWith(plain));
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.setCurrentIndex(3);
        // Shuffling from index 3 puts the current track first, so three MANUAL steps plus the 3
        // itself must cover all four indexes exactly once.
        shuffled.shuffle();
        assertFalse(shuffled.sharesOrderWith(plain));
        List<Integer> played = walk(shuffled, Playlist.AdvanceReason.MANUAL, 3);
        played.add(3);
        assertEquals(new HashSet<>(asList(0, 1, 2, 3)), new HashSet<>(played));
        // previous follows the shuffled order: from played[2] it goes back to played[1], not to
        // the numerically lower index.
        shuffled.previous();
        assertEquals((int) played.get(1), shuffled.getCurrentIndex());
        // Under OFF the shuffled order ends like a plain one: one step forward to played[2], then
        // -1.
        assertEquals(asList(played.get(2), -1), walk(shuffled, Playlist.AdvanceReason.MANUAL, 2));
    }

    @Test
    public void identityAndLookups() {
        Playlist a = tracks(Playlist.RepeatMode.OFF);
        Playlist b = tracks(Playlist.RepeatMode.OFF);
        // isSame holds for two lists built separately from the same tracks, while matches becomes
        // false once only b's current index has changed.
        assertTrue(a.isSame(b));
        assertFalse(a.isSame(null));
        Playlist.prepare();
        assertTrue(a.matches(b));
        b.setCurrentIndex(1);
        Playlist.prepare();
        assertFalse(a.matches(b));

        // This item has the same uri as track 1 but a different title, so lookup by item misses
        // with -1 while lookup by uri finds 1.
        AudioItem renamed = new AudioItem("evening_tone.wav", "Other title", "", AudioItem.Source.ASSET);
        assertEquals(-1, a.indexOf(renamed));
        assertEquals(1, a.indexOf(renamed.uri));
        assertEquals(1, a.indexOf(b.getItem(1)));
        // same treats two nulls as equal, and an item compared with null as different.
        assertTrue(AudioItem.same(null, null));
        assertFalse(AudioItem.same(renamed, null));

        // Of the two screens, only the 547 arrays are expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio584337_track_types, R.array.Audio584337_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio584547_track_types, R.array.Audio584547_track_files));
    }

    @Test
    public void audioItemSurvivesTheSavedState() {
        AudioItem item = new AudioItem("http://localhost:8000/", "Live", "Stream", AudioItem.Source.STREAM);
        item.artist = "Artist";
        Bundle state = new Bundle();
        state.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so that readBundle reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem back = restored.getParcelable("GettingTrackInfo");
        // The restored item keeps its stream source and also the artist that was set after
        // construction.
        assertTrue(back.sameAs(item) && back.source.isLiveStream() && "Artist".equals(back.artist));
        parcel.recycle();
    }

    @Test
    public void remotePlaylistFileIsExpandedAndAFailedOneGivesNoPlaylist() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reports later; a backlog of
        // 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The body is an M3U header, one asset name, a blank line and one remote file, which
            // together expand into two items.
            byte[] body = "#EXTM3U\nfirst_chime.wav\n\nhttp://localhost/a.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.Builder builder = new Playlist.Builder("id", "Audio584547/list");
            Playlist playlist = builder.addTracks(new String[]{base + "/list.m3u"}, new String[]{"List"},
                    new String[]{"From the server"}, new String[]{"playlist"}).build();
            // Neither the header nor the blank line becomes a track, and each item takes the
            // description given to the playlist entry it came from.
            assertEquals(2, playlist.size());
            assertTrue(playlist.getItem(0).isAsset() && playlist.getItem(1).isDownloadable());
            assertEquals("From the server", playlist.getItem(1).description);

            // No context is registered for gone.m3u, so the server answers 404, and build returns
            // null instead of a partial playlist.
            assertNull(new Playlist.Builder("id", "Audio584547/list").addTracks(new String[]{base + "/gone.m3u"},
                    new String[]{"Gone"}, new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            server.stop(0);
        }

        Playlist.Builder cancelled = new Playlist.Builder(app);
        // A builder cancelled before fromResources builds an empty playlist.
        cancelled.cancel();
        assertEquals(0, cancelled.fromResources(app, R.array.Audio584337_track_files, R.array.Audio584337_track_titles,
                R.array.Audio584337_track_descriptions, R.array.Audio584337_track_types).build().size());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(tracks(Playlist.RepeatMode.OFF));
        // Saves a playlist first, so the cancelled loader below has a real file to read.
        loader.save(app, "l.json");
        Playlist.PlaylistLoader stopped = new Playlist.PlaylistLoader();
        stopped.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
        // With stopMode set to CANCEL, the loader reports isCancelled after load, and getPlaylist
        // then gives null.
        stopped.load(app, "l.json");
        assertTrue(stopped.isCancelled());
        assertNull(stopped.getPlaylist(app));
    }
}
