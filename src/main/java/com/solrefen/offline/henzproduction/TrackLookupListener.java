/*
 * A lookup hands its finished TrackInfo back through this callback.
 */
package com.solrefen.offline.henzproduction;

/**
 * Receives the tags of one track on the UI thread; info may be null.
 */
interface TrackLookupListener {
    void onTrackInfo(TrackInfo info);
}
