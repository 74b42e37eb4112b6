/*
 * Keeps per-uri cache records (state, downloaded flag, local path, progress) in a HashMap guarded
 * by the map's own monitor. A record is created the first time a setter touches a uri. Setters
 * change the record inside the lock and call itemListener outside it, and only when the value
 * really changed, so listener code never runs while the lock is held. setFileName ties a uri to a
 * file in the cache folder and deletes the file it replaces. save and load round-trip state,
 * downloaded and localPath as one JSON object written through AtomicFile, so progress does not
 * survive a reload.
 */
package com.solrefen.offline.henzproduction;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by uri. The service changes it on the main thread while the loader, saver
 * and updater read or write it on their worker threads, so every access is synchronized. It is
 * stored as JSON in a file of the app's files dir.
 */
public class AudioCacheMap {

    /**
     * Reports the outcome of deleting a file that setFileName replaced; path is the old file's
     * path.
     */
    public interface MapCallback {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * A single shared instance with no callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapCallback callback;
    public CacheListener.ItemListener itemListener;

    /**
     * Guarded by this; obtain relies on its caller already holding that lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(final MapCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the record for uri, storing a new CacheItem first if there is none, so setters never
     * get null. The caller must hold the lock.
     */
    private CacheItem obtain(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Takes over the items of other; where both hold a uri, other's item wins.
     */
    public void merge(final AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one, and both locks are
        // never held at once, so two maps merging into each other concurrently cannot deadlock.
        // The CacheItem objects are shared by reference afterwards, not copied.
        final Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    public synchronized boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    public void setStatus(final String uri, final CacheItem.CacheState state) {
        // A null or empty uri is ignored, so this setter never makes a record under an empty key.
        if ((uri == null) || (uri.length() == 0)) {
            return;
        }
        synchronized (this) {
            final CacheItem item = obtain(uri);
            // An unchanged state returns early, which also keeps the listener from firing.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // The listener is read once into a local, so a concurrent reset of itemListener cannot
        // turn into a null call. It is called after the lock is released, so slow listener code
        // does not hold up other threads using the map.
        final CacheListener.ItemListener listener = itemListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(final String uri) {
        final CacheItem item = items.get(uri);
        // An unknown uri reads as NONE without adding a record.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public void setCached(final String uri, final boolean cached) {
        if ((uri == null) || (uri.length() == 0)) {
            return;
        }
        synchronized (this) {
            final CacheItem item = obtain(uri);
            if (item.downloaded == cached) {
                return;
            }
            item.downloaded = cached;
        }
        final CacheListener.ItemListener listener = itemListener;
        if (listener != null) {
            listener.onCachedChanged(uri, cached);
        }
    }

    public synchronized boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        return (item != null) && item.downloaded;
    }

    /**
     * The local file of uri, or "" when it has none.
     */
    public synchronized String getFilePath(final String uri) {
        final CacheItem item = items.get(uri);
        return (item != null) ? item.localPath : "";
    }

    /**
     * The folder that holds the downloaded files.
     */
    public String getDirectory() {
        // The path is built on every call; this method does not create the folder.
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A file name not used before, keeping the extension of the uri's last path segment.
     */
    public String createFileName(final String uri) {
        // The extension keeps its dot and comes from the last dot only. For example, a last
        // segment of song.live.mp3 gives a random uuid followed by .mp3, and a segment with no dot
        // gives a bare uuid.
        String extension = "";
        final String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            final int pos = segment.lastIndexOf('.');
            if (pos >= 0) {
                extension = segment.substring(pos);
            }
        }
        return UUID.randomUUID().toString() + extension;
    }

    /**
     * Points uri at a file of the cache folder. The item is no longer cached until that file has
     * been downloaded; a file it had before is deleted and the outcome told to the callback.
     */
    public void setFileName(final String uri, final String fileName) {
        // The record is switched under the lock, but the old file is deleted after the lock is
        // released, so file I/O never holds up other users of the map.
        final String newPath = new File(getDirectory(), fileName).getAbsolutePath();
        final String oldPath;
        synchronized (this) {
            final CacheItem item = obtain(uri);
            oldPath = item.localPath;
            item.localPath = newPath;
            item.downloaded = false;
        }
        // Nothing is deleted when there was no earlier path or when the same path is set again,
        // since deleting then would remove the file just pointed to.
        if ((oldPath != null) && (oldPath.length() > 0) && !oldPath.equals(newPath)) {
            final File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                final boolean success = oldFile.delete();
                // The callback is read once into a local, so the null check and the call see the
                // same object.
                final MapCallback mapCallback = callback;
                if (mapCallback != null) {
                    mapCallback.onDeleteResult(uri, oldPath, success);
                }
            }
        }
    }

    /**
     * The item of uri, or an empty item that belongs to no map.
     */
    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // The empty item is not stored, so writes to it never reach this map.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Unlike the other setters, this one notifies no listener.
     */
    public synchronized void setProgress(final String uri, final int progress) {
        if ((uri != null) && (uri.length() > 0)) {
            obtain(uri).progress = progress;
        }
    }

    /**
     * Writes the items as JSON to fileName in the app's files dir.
     */
    public synchronized void save(final Context context, final String fileName) throws IOException {
        // The whole method holds the lock, so the JSON reflects one consistent state of the map.
        final JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                final JSONObject jsonItem = new JSONObject();
                // progress is not written, so a loaded item keeps whatever progress a new
                // CacheItem starts with.
                jsonItem.put("state", item.state.name());
                jsonItem.put("downloaded", item.downloaded);
                jsonItem.put("localPath", item.localPath);
                json.put(entry.getKey(), jsonItem);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // AtomicFile writes to a side file and swaps it in on finishWrite, so a failed save leaves
        // the previous file whole; failWrite discards the partial copy.
        final AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        final FileOutputStream out = file.startWrite();
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(final Context context, final String fileName) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openRead rolls back to the last good data if an earlier write was left unfinished. With
        // no file at all it throws FileNotFoundException, which the loader reports apart from
        // other errors.
        try (InputStream in = new AtomicFile(context.getFileStreamPath(fileName)).openRead()) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        // The result has no callback or itemListener, so its changes notify no one until those are
        // set.
        final AudioCacheMap map = new AudioCacheMap(null);
        try {
            final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            final Iterator<String> uris = json.keys();
            while (uris.hasNext()) {
                final String uri = uris.next();
                final JSONObject jsonItem = json.getJSONObject(uri);
                final CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name. That
                // exception and a missing key or wrong type both fail the whole load rather than
                // skipping one entry.
                item.state = CacheItem.CacheState.valueOf(jsonItem.getString("state"));
                item.downloaded = jsonItem.getBoolean("downloaded");
                item.localPath = jsonItem.getString("localPath");
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both kinds of parse failure become an IOException, so callers have one error path
            // for a corrupt file.
            throw new IOException(e);
        }
        return map;
    }
}
