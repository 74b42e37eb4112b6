/*
 * Drives each playlist manager service directly through its intent handler and records the local
 * broadcasts it sends, so each test can compare the sequence of broadcasts it expects. Manager
 * pairs one service with method references to its handler, its status reader and its
 * current-playlist accessors, plus the action prefix and extra prefix that service uses. The four
 * factory methods differ only in which static members supply those values. A test first sets or
 * clears the current playlist through setCurrent, then runs intents built by intent, load or
 * expand, and then checks the recorded events, the status read back from app and the playlist left
 * current. Every Manager created by one test instance appends to the same events list, and run
 * clears that list before each intent.
 */
package com.solrefen.offline.henzproduction;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The four playlist managers, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for extra keys, to which a name such as FILENAME or STATUS is appended; three
     * factories pass it unchanged, while m541 derives its own from EXTRA_FILENAME.
     */
    private static final String EXTRA = "com.solrefen.offline.henzproduction.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, computed as a long so that
     * multiples such as 10 * DAY stay long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the last dotted segment of a broadcast action, followed by a space and the
     * STATUS extra when one is present.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Gives all four services one common shape so the same assertions run against each; the
     * factory methods below bind its function fields.
     */
    private class Manager {
        final Service service;
        final Consumer<Intent> handle;
        /**
         * Reads the stored status; the tests pass the Application, which is a ContextWrapper.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Action intents are named prefix + "action." + name, and the broadcasts listened for are
         * named prefix + "broadcast." + name.
         */
        final String prefix;
        final String extra;

        Manager(Service service, Consumer<Intent> handle, Function<ContextWrapper, PlaylistStatus> status,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, String prefix, String extra) {
            this.service = service;
            this.handle = handle;
            this.status = status;
            this.current = current;
            this.setCurrent = setCurrent;
            this.prefix = prefix;
            this.extra = extra;
            // Catches only the five broadcasts under this manager's prefix; CATEGORY_DEFAULT is
            // added so broadcasts that carry that category still match the filter.
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String b : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
                filter.addAction(prefix + "broadcast." + b);
            }
            // LocalBroadcastManager delivers on the main looper, which is why run must idle that
            // looper before it reads events.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    String status = intent.getStringExtra(Manager.this.extra + "STATUS");
                    // For example, an ERROR broadcast with STATUS ERROR_LOADING is logged as
                    // "ERROR ERROR_LOADING", while a broadcast with no STATUS is logged as its
                    // bare name, such as "PLAYLIST_LOADED".
                    events.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
                }
            }, filter);
        }

        Intent intent(String action, String file) {
            // Builds an explicit intent aimed at the service's own class, with no data URI, for
            // example prefix + "action.LOAD".
            Intent intent = new Intent(prefix + "action." + action, null, app, service.getClass());
            // A null file leaves FILENAME unset; the tests use this to get ERROR_SAVING from SAVE
            // and ERROR_LOADING from LOAD.
            if (file != null) {
                intent.putExtra(extra + "FILENAME", file);
            }
            return intent;
        }

        Intent load(String file, long maxAge) {
            // maxAge is in milliseconds; the tests pass DAY for a one-day limit and 0 where a
            // ten-day-old file must still load.
            return intent("LOAD", file).putExtra(extra + "MAX_AGE_MILLISECS", maxAge);
        }

        Intent expand(String screen, String file) {
            // Array ids are looked up by name from the screen prefix, so "Audio584547" gives
            // Audio584547_track_files and the like; SAVE_AFTER_EXPANDING is why one expand intent
            // yields both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
            return intent("EXPAND", file).putExtra(extra + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(extra + "FILES_RES_ID", array(screen + "_track_files"))
                    .putExtra(extra + "TITLES_RES_ID", array(screen + "_track_titles"))
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
                    .putExtra(extra + "TRACK_TYPES_RES_ID", array(screen + "_track_types"));
        }

        /** Runs one intent as the worker thread would and returns the broadcasts it sent. */
        List<String> run(Intent intent) {
            // Clearing first means the returned list holds only the broadcasts caused by this one
            // intent.
            events.clear();
            // Runs synchronously on the test thread, so all work for the intent is done when
            // accept returns.
            handle.accept(intent);
            // Delivers the broadcasts queued on the main looper to the receivers; without this
            // step events would still be empty here.
            shadowOf(Looper.getMainLooper()).idle();
            // Returns a copy so that the next run's clear does not empty a list a test still
            // holds.
            return new ArrayList<>(events);
        }
    }

    /**
     * getIdentifier returns 0 when the package has no array with this name.
     */
    private int array(String name) {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /**
     * Builds a playlist with no tracks whose name, repeat mode and owner are later checked on the
     * expanded and reloaded copies.
     */
    private Playlist emptyPlaylist(String name) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = name;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = "Owner";
        return builder.build();
    }

    /**
     * Each factory creates the real service through Robolectric, so onCreate has already run
     * before onHandleIntent is called.
     */
    private Manager m335() {
        Audio584335_PlaylistManager s = Robolectric.buildService(Audio584335_PlaylistManager.class).create().get();
        return new Manager(s, s::onHandleIntent, Audio584335_PlaylistManager::readStatus,
                Audio584335_PlaylistManager::getCurrentPlaylist, Audio584335_PlaylistManager::setCurrentPlaylist,
                Audio584335_PlaylistManager.getActionPrefix(), EXTRA);
    }

    /**
     * Wired the same way as the others, except that its accessors are named getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private Manager m337() {
        Audio584337_PlaylistManager s = Robolectric.buildService(Audio584337_PlaylistManager.class).create().get();
        return new Manager(s, s::onHandleIntent, Audio584337_PlaylistManager::readStatus,
                Audio584337_PlaylistManager::getLoadedPlaylist, Audio584337_PlaylistManager::setLoadedPlaylist,
                Audio584337_PlaylistManager.getActionPrefix(), EXTRA);
    }

    private Manager m541() {
        Audio584541_PlaylistManager s = Robolectric.buildService(Audio584541_PlaylistManager.class).create().get();
        return new Manager(s, s::onHandleIntent, Audio584541_PlaylistManager::readStatus,
                Audio584541_PlaylistManager::getCurrentPlaylist, Audio584541_PlaylistManager::setCurrentPlaylist,
                Audio584541_PlaylistManager.getActionPrefix(),
                Audio584541_PlaylistManager.EXTRA_FILENAME.replace("FILENAME", ""));
    }

    private Manager m547() {
        Audio584547_PlaylistManager s = Robolectric.buildService(Audio584547_PlaylistManager.class).create().get();
        return new Manager(s, s::onHandleIntent, Audio584547_PlaylistManager::readStatus,
                Audio584547_PlaylistManager::getCurrentPlaylist, Audio584547_PlaylistManager::setCurrentPlaylist,
                Audio584547_PlaylistManager.ACTION_LOAD.replace("action.LOAD", ""), EXTRA);
    }

    @Test
    public void manager547ExpandsSavesAndLoads() throws Exception {
        Manager m = m547();
        // With no current playlist, expanding fails with ERROR_EXPANDING and sends no
        // PLAYLIST_EXPANDED.
        m.setCurrent.accept(null);
        assertEquals(asList("ERROR ERROR_EXPANDING"), m.run(m.expand("Audio584547", "p.json")));

        Playlist empty = emptyPlaylist("Audio584547/list");
        m.setCurrent.accept(empty);
        // Gives the playback service the old playlist, so the test can see whether expanding hands
        // it the new one.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(empty);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), m.run(m.expand("Audio584547", "p.json")));
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
        Playlist expanded = m.current.get();
        // the playback service holds the expanded playlist, not the one it replaced
        assertSame(expanded, audio.getPlaylist());
        // Expansion keeps the id and the name of the playlist it started from.
        assertEquals(empty.id, expanded.id);
        assertEquals("Audio584547/list", expanded.name);
        // The 547 arrays give three file tracks, with a live stream as the fourth entry.
        assertEquals(asList("first_chime.wav", "second_chime.wav", "closing_tone.wav", "http://localhost:8000/"),
                asList(expanded.getUri(0), expanded.getUri(1), expanded.getUri(2), expanded.getUri(3)));
        assertEquals("Second chime", expanded.getItem(1).title);
        assertTrue(expanded.getItem(3).source.isLiveStream());

        // Changes the index and the order after expanding, so the save-and-load round trip is
        // checked on non-default state.
        expanded.setCurrentIndex(2);
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.shuffle();
        assertEquals(asList("PLAYLIST_SAVED"), m.run(m.intent("SAVE", "p.json")));
        // A file saved moments ago loads within the one-day limit, reports FRESH and becomes a new
        // current object.
        assertEquals(asList("PLAYLIST_LOADED"), m.run(m.load("p.json", DAY)));
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
        Playlist loaded = m.current.get();
        assertNotSame(expanded, loaded);
        // As in PlaylistTest, prepare is called before each matches comparison.
        Playlist.prepare();
        assertTrue(loaded.matches(expanded) && loaded.sharesOrderWith(expanded));
        // Besides the fields the builder set, folder comes back as the part of the name before the
        // slash, and loadMode as AUTOMATIC.
        assertEquals(asList("Audio584547/list", "Audio584547", "Owner", Playlist.RepeatMode.ALL_TRACKS,
                Playlist.ShuffleMode.SHUFFLE, Playlist.LoadMode.AUTOMATIC, "Second chime"),
                asList(loaded.name, loaded.folder, loaded.ownerClassName, loaded.repeatMode,
                        loaded.shuffleMode, loaded.loadMode, loaded.getItem(1).title));

        // A file written ten days ago is stale for a one-day limit, and fine with no limit.
        File file = app.getFileStreamPath("p.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved timestamp back by 10 × DAY = 864,000,000 ms and writes the file back in
        // place.
        json.put("timestamp", json.getLong("timestamp") - 10 * DAY);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        // A stale file is reported as PLAYLIST_NOT_LOADED with STATUS STALE, not as an ERROR
        // broadcast.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), m.run(m.load("p.json", DAY)));
        assertEquals(asList("PLAYLIST_LOADED"), m.run(m.load("p.json", 0)));

        // A missing file is reported as NOT_FOUND through PLAYLIST_NOT_LOADED.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), m.run(m.load("missing.json", 0)));
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Writes a truncated JSON object, so the file exists but cannot be parsed.
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), m.run(m.load("bad.json", 0)));
        // Unlike the unparsable file, an empty file name is sent as an ERROR broadcast, and it
        // leaves the stored status at ERROR_LOADING.
        assertEquals(asList("ERROR ERROR_LOADING"), m.run(m.load("", 0)));
        assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));

        // SAVE fails without a file name, and also with a file name but no current playlist.
        assertEquals(asList("ERROR ERROR_SAVING"), m.run(m.intent("SAVE", null)));
        m.setCurrent.accept(null);
        assertEquals(asList("ERROR ERROR_SAVING"), m.run(m.intent("SAVE", "q.json")));

        // CANCEL goes through onStartCommand rather than the handler, and the next LOAD then
        // reports CANCELLED_LOADING both as an ERROR broadcast and as the stored status.
        m.service.onStartCommand(m.intent("CANCEL", null), 0, 1);
        assertEquals(asList("ERROR CANCELLED_LOADING"), m.run(m.load("p.json", 0)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
    }

    @Test
    public void otherManagersExpandSaveAndLoadUnderTheirOwnNames() {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // All three managers use the 337 arrays and the same empty playlist, so only their wiring
        // differs from one pass to the next.
        for (Manager m : asList(m335(), m337(), m541())) {
            Playlist empty = emptyPlaylist("Audio584337/list");
            m.setCurrent.accept(empty);
            audio.setPlaylist(empty);
            // Here too, expanding replaces the playback service's playlist with the manager's new
            // current one.
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), m.run(m.expand("Audio584337", "f.json")));
            assertSame(m.current.get(), audio.getPlaylist());
            // Clearing the current playlist before LOAD shows that the playlist checked next came
            // from f.json.
            m.setCurrent.accept(null);
            assertEquals(asList("PLAYLIST_LOADED"), m.run(m.load("f.json", DAY)));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            assertEquals(empty.id, m.current.get().id);
            assertEquals(4, m.current.get().size());
            assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), m.run(m.load("none.json", 0)));
            // A null file name, like the empty one in the other test, gives an ERROR broadcast
            // rather than PLAYLIST_NOT_LOADED.
            assertEquals(asList("ERROR ERROR_LOADING"), m.run(m.load(null, 0)));
        }
    }
}
