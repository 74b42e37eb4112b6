/*
 * Holds the audio screens' player settings as static lookups and cannot be instantiated. The mode
 * ignores the context and is fixed.
 */
package com.solrefen.offline.henzproduction;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The playback mode the screens use. Streaming is the only mode the app has.
     */
    public static PlaybackMode getPlayerMode(final Context context) {
        return PlaybackMode.STREAM;
    }
}
