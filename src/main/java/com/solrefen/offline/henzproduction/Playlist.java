/*
 * Holds a fixed track list together with a mutable playback position and modes. Builder collects
 * tracks from a screen's resource arrays, expands .m3u entries and makes the Playlist. next() and
 * previous() walk either the natural order or the shuffled order array, translating between a
 * track index and its play position. PlaylistLoader writes the whole state as JSON to app-private
 * files and reads it back. matches() compares cached keys that are rebuilt once per prepare()
 * generation.
 */
package com.solrefen.offline.henzproduction;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * The tracks of one screen, with the current index (-1 = none), the repeat and shuffle modes and
 * the play order used under SHUFFLE. The asset folder is the part of the name before its first '/'.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a skip asked for by the user; AUTOMATIC is the move on at the end of a track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The track type of an entry that is a .m3u file, read into its tracks by Builder.addTracks. */
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * One shared generator used by every playlist's shuffle().
     */
    private static final Random RANDOM = new Random();
    /**
     * Bumped by prepare(). Each playlist compares it with the generation its cached key was built
     * for, so one bump makes every cached key stale at once; volatile makes the new value visible
     * to other threads.
     */
    private static volatile int keyGeneration;

    public String id;
    public String name;
    public String folder;
    public LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public String ownerClassName;
    /**
     * Stays Stopped until changed; PlaylistLoader saves it and restores it with the rest of the
     * state.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Wrapped as unmodifiable in the constructor, and both Builder and PlaylistLoader pass in a
     * list that nothing else keeps, so the tracks never change after construction.
     */
    private final List<AudioItem> items;
    /**
     * order[p] is the track index at play position p and is used only under SHUFFLE. It starts as
     * 0 to size-1, shuffle() rewrites it as a permutation, and PlaylistLoader overwrites it from
     * the file.
     */
    private final int[] order;
    /**
     * setCurrentIndex does not check its range, so getCurrentItem returns null for -1 and for any
     * other index outside the list.
     */
    private int currentIndex = -1;
    /**
     * The key is built by key() and reused until prepare() changes keyGeneration; until then,
     * changes of index or id do not show in matches().
     */
    private String comparisonKey;
    private int comparisonKeyGeneration;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // Derived from name here. PlaylistLoader replaces it with the saved value.
        folder = folderOf(name);
        this.items = Collections.unmodifiableList(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when one of the screen's entries is a playlist file that must be expanded in the background. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        // The loop stops at the number of file entries, so the types array must be at least as
        // long as the files array.
        int count = res.getStringArray(trackFilesRes).length;
        for (int i = 0; i < count; i++) {
            if (TYPE_PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Call before matches(): the playlists may have changed since the last comparison. */
    public static void prepare() {
        // Only invalidates cached keys; each key is rebuilt the next time key() is called.
        keyGeneration++;
    }

    /** Same id, tracks and current index, as of the last prepare(). */
    public boolean matches(Object other) {
        // Example: two playlists with id 'a', current index 2 and tracks x and y both build the
        // key made of a, 2, x and y joined by newlines, so they match. Moving one of them to index
        // 3 changes its key only after the next prepare().
        return (other instanceof Playlist) && key().equals(((Playlist) other).key());
    }

    /**
     * Synchronized so that two threads comparing at once cannot interleave building the key and
     * storing it with its generation. String.valueOf turns a null id into the text 'null'.
     */
    private synchronized String key() {
        if (comparisonKey == null || comparisonKeyGeneration != keyGeneration) {
            StringBuilder key = new StringBuilder(String.valueOf(id)).append('\n').append(currentIndex);
            for (AudioItem item : items) {
                key.append('\n').append(item.uri);
            }
            comparisonKey = key.toString();
            comparisonKeyGeneration = keyGeneration;
        }
        return comparisonKey;
    }

    /** The same playlist, possibly with other tracks: equal ids. */
    public boolean isSame(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        // An index outside the list makes getItem return null, and reading its uri then throws
        // NullPointerException.
        return getItem(index).uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first track that AudioItem.sameAs accepts, or -1 when none does.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares uris exactly; with duplicate uris the first one wins, and -1 means none.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps the track on an AUTOMATIC advance;
     * past the last track ALL_TRACKS wraps to the first, the other modes end with index -1.
     */
    public void next(AdvanceReason reason) {
        // ONE_TRACK holds the track only on an AUTOMATIC advance with a track set. A MANUAL skip
        // moves on as under the other modes, and with no track set even AUTOMATIC moves.
        if (items.isEmpty()
                || (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        // With no current track, position() is -1, so the move lands on play position 0.
        int position = position();
        if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
        } else {
            // Example with 3 tracks under SEQUENTIAL: from index 2 this goes to 0 under ALL_TRACKS
            // and to -1 otherwise. Under SHUFFLE with order 2, 0, 1 and current track 1 (position
            // 2), ALL_TRACKS goes to track 2.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? trackAt(0) : -1;
        }
    }

    /** Moves back in play order; before the first track ALL_TRACKS wraps to the last, the others stay on the first. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track position is -1, so this goes to the last play position under
        // ALL_TRACKS and to the first otherwise. ONE_TRACK does not hold the track here.
        int position = position();
        if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else {
            currentIndex = trackAt((repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0);
        }
    }

    /**
     * Under SHUFFLE the linear search turns the track index into its play position. A track
     * missing from order gives -1, which next() and previous() treat like no current track.
     */
    private int position() {
        if (currentIndex == -1 || shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Callers pass only positions 0 to size-1, which is exactly the range of order.
     */
    private int trackAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /** A new random play order that starts with the current track, if any. */
    public void shuffle() {
        // Every index except the current one is collected and shuffled. Example with 4 tracks and
        // current track 2: order becomes 2 followed by 0, 1 and 3 in random order.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < order.length; i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        int n = 0;
        // With no valid current index, rest holds every index and n reaches size, so order is
        // always refilled completely.
        if (isValidIndex(currentIndex)) {
            order[n++] = currentIndex;
        }
        for (int track : rest) {
            order[n++] = track;
        }
    }

    /** The same tracks in the same play order. */
    public boolean sharesOrderWith(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            // Compares tracks pairwise at each play position using AudioItem.same, and reads order
            // whatever the shuffle mode. The same tracks in another shuffle therefore do not share
            // order.
            if (!AudioItem.same(items.get(order[i]), other.items.get(other.order[i]))) {
                return false;
            }
        }
        return true;
    }

    private static String folderOf(String name) {
        // Example: 'Music/Rock' gives 'Music'; a name without '/', or a null name, gives ''.
        int slash = (name == null) ? -1 : name.indexOf('/');
        return (slash < 0) ? "" : name.substring(0, slash);
    }

    private static String assetPath(String folder, String uri) {
        // Example: folder 'Music' and 'list.m3u' give 'Music/list.m3u'; an empty or null folder
        // leaves the uri as it is.
        return (folder == null || folder.isEmpty()) ? uri : folder + "/" + uri;
    }

    private static boolean isHttp(String uri) {
        // Only lower-case scheme prefixes count; any other entry is treated as an asset name.
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * Collects tracks from the screens' four arrays (files, titles, descriptions, track types).
     * addTracks may run on a worker thread while cancel() comes from the main thread.
     */
    public static class Builder {
        public String name;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;
        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * started and running are set by addTracks. Together with cancelled they let the main
         * thread see what a worker's build is doing.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /** A new playlist; its id follows from its name, so a rebuilt playlist is the same one. */
        public Builder(Context context) {
            this.context = context;
            this.id = null;
        }

        /** A new version of the playlist with this id and name. */
        public Builder(String id, String name) {
            // Uses the application context, whose assets addEntries reads for .m3u files.
            this.context = AndromoApplication.getAppContext();
            this.id = id;
            this.name = name;
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry; a "playlist" entry is replaced by the tracks its .m3u file
         * lists (a file name in the same asset folder, or an http address). A file that cannot be
         * read makes build() return null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // cancelled is checked before each entry, and inside addEntries before each line,
                // so a cancel takes effect between lines. Tracks collected so far stay in the
                // builder. The titles, descriptions and types arrays must be at least as long as
                // files.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TYPE_PLAYLIST.equals(trackTypes[i])) {
                        addEntries(files[i], descriptions[i]);
                    } else {
                        // Any type other than 'playlist' must name an AudioItem.Source constant
                        // once upper-cased; 'asset' becomes ASSET, and an unknown type throws
                        // IllegalArgumentException.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.Source.valueOf(trackTypes[i].toUpperCase(Locale.ROOT))));
                    }
                }
            } catch (IOException e) {
                // Only IOException from reading an .m3u file ends here, and failed makes build()
                // return null.
                e.printStackTrace();
                failed = true;
            } finally {
                // Cleared on every exit, so isRunning() turns false even after a failure.
                running = false;
            }
            return this;
        }

        private void addEntries(String uri, String description) throws IOException {
            // The asset folder comes from the builder's name, so an .m3u entry of a screen named
            // 'Music/Rock' is opened as Music/<entry>.
            InputStream in = isHttp(uri) ? new URL(uri).openStream()
                    : context.getAssets().open(assetPath(folderOf(name), uri));
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    // '#EXTINF:123,Song' makes 'Song' the title of the next uri line. Without a
                    // comma, indexOf gives -1 and the whole line, '#EXTINF:' included, becomes the
                    // title.
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(line, (title != null) ? title : line, description,
                                isHttp(line) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET));
                        // Reset, so a title applies only to the uri line right after it.
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        public Playlist build() {
            // A failed read discards the whole build, even the tracks added before the failure.
            if (failed) {
                return null;
            }
            // With no id, the id is a name-based UUID of the name's bytes, so two builders named
            // 'Radio' give the same id and isSame() recognises the rebuilt playlist. A null name
            // is hashed as the text 'null'.
            String playlistId = (id != null) ? id
                    : UUID.nameUUIDFromBytes(String.valueOf(name).getBytes()).toString();
            // Copied so that later addTracks calls on this builder cannot change a playlist
            // already built.
            Playlist playlist = new Playlist(playlistId, name, new ArrayList<>(items));
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // No current track is set yet, so shuffle() randomises every position.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Only sets the flag. A running addTracks stops at its next entry or line, and isPending()
         * turns false.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * True only before any addTracks call and while no cancel has been requested.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }
    }

    /**
     * Loads or saves a playlist as JSON in the app's files, with the time it was written.
     * Setting stopMode to CANCEL makes a running load stop and report isCancelled().
     */
    public static class PlaylistLoader {

        public enum LoaderStopMode { CANCEL }

        /**
         * load() reads this through stopped(); being volatile, a stop set from another thread is
         * seen by a load already running.
         */
        public volatile LoaderStopMode stopMode;
        /** Epoch milliseconds when the file was written. */
        public long timestamp;

        /**
         * Given to the constructor for save(), or replaced by a load() that completes. A load that
         * fails or stops keeps the previous value.
         */
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file and IOException for an unreadable one. */
        public void load(Context context, String file) throws IOException {
            started = true;
            running = true;
            try {
                // A stop set before load() begins makes it return at once: nothing is read and
                // nothing is thrown.
                if (stopped()) {
                    return;
                }
                InputStream in = context.openFileInput(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // Checked before each track, so a stop ends the load part way and the playlist
                    // field keeps its old value.
                    if (stopped()) {
                        return;
                    }
                    JSONObject t = array.getJSONObject(i);
                    // JSONObject.put with a null value removes the key, so save() leaves null
                    // titles, descriptions, albums, artists and years out of the file, and
                    // optString's null default restores them here.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    tracks.add(item);
                }
                // The constructor derives folder from name and sets order to 0 to size-1; both are
                // overwritten from the file below.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null), tracks);
                loaded.folder = json.getString("folder");
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.state = AudioService.PlaybackState.valueOf(json.getString("state"));
                // Not range-checked: a saved -1 means no current track, and a saved value is taken
                // as it is.
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                // The saved order needs at least one entry per track, or getInt throws
                // JSONException; any extra entries are ignored.
                for (int i = 0; i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                // Set only on a load that reached this point, so a stopped or failed load leaves
                // the old timestamp.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Unreadable playlist file " + file, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        /**
         * Turns a requested CANCEL into the cancelled flag, which never goes back to false, so
         * isCancelled() still reports the stop after load() returns.
         */
        private boolean stopped() {
            if (stopMode == LoaderStopMode.CANCEL) {
                cancelled = true;
            }
            return cancelled;
        }

        /** The playlist that load() read, or null. */
        public Playlist getPlaylist(Context context) {
            // The context is not used.
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or from an earlier load. It writes everything as
         * one JSON object and replaces any existing file of that name.
         */
        public void save(Context context, String file) throws IOException {
            started = true;
            running = true;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                JSONArray order = new JSONArray();
                for (int track : playlist.order) {
                    order.put(track);
                }
                // The same value goes into the field and the file, so loading this file later
                // gives back the same timestamp.
                timestamp = System.currentTimeMillis();
                // loadMode, shuffleMode, repeatMode and state are written with name(), so they
                // must be set. A null name or ownerClassName is left out and comes back null from
                // load().
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("loadMode", playlist.loadMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("ownerClassName", playlist.ownerClassName)
                        .put("state", playlist.state.name()).put("currentIndex", playlist.currentIndex)
                        .put("order", order).put("items", tracks);
                // MODE_PRIVATE keeps the file private to the app and truncates an existing file
                // before the write.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Cannot write playlist file " + file, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // Unlike the builder's isPending, any set stop mode makes this false at once, even
            // before load() has turned it into the cancelled flag.
            return !started && stopMode == null;
        }
    }
}
