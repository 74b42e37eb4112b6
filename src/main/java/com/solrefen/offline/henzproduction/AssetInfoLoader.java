/*
 * Reads the tags of an asset through the descriptor handed to execute, and owns that descriptor
 * from then on, since lookUp always closes it. Unreadable data yields a TrackInfo of four empty
 * strings, so the listener is called even on failure.
 */
package com.solrefen.offline.henzproduction;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets, then closes its descriptor.
 */
final class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final FileInfoTask.Listener listener;

    AssetInfoLoader(FileInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    TrackInfo lookUp(AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes inside the packaged file that the
            // descriptor points into.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo("", "", "", "");
        } finally {
            // Runs on success and on failure alike, so the retriever is released and the
            // descriptor closed exactly once per lookup.
            FileInfoTask.release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        FileInfoTask.deliver(listener, info);
    }
}
