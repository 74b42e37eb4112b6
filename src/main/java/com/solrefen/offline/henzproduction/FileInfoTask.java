/*
 * Reads the title, artist, album and year tags of a local audio file on TrackInfoTask's background
 * path and hands them to a listener on the UI thread. lookUp opens a MediaMetadataRetriever on the
 * path, readTags turns each missing tag into an empty string, and release frees the retriever
 * whether reading worked or not. readTags, deliver and release are static, so they work on any
 * retriever or listener without a task instance.
 */
package com.solrefen.offline.henzproduction;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file given by its path.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    /** Called on the UI thread; a tag the file lacks is "", and an unreadable file has none. */
    interface Listener {
        void onInfoLoaded(String title, String artist, String album, String year);
    }

    private final Listener listener;

    FileInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    TrackInfo lookUp(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo("", "", "", "");
        } finally {
            // The finally block runs after readTags has built the return value, so every tag is
            // read before the retriever is freed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(listener, info);
    }

    /** The title, artist, album and year tags of the retriever's source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void deliver(Listener listener, TrackInfo info) {
        listener.onInfoLoaded(info.title, info.artist, info.album, info.year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the file lacks comes back null. Surrounding spaces are trimmed, so a tag of only
        // spaces also becomes empty.
        return (value != null) ? value.trim() : "";
    }
}
