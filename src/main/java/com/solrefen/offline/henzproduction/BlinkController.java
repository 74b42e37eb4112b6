/*
 * Blinks a view by running the given action on the main thread: start() runs one toggle at once
 * and then one every half second, and the chain goes on until stop() removes the pending post.
 */
package com.solrefen.offline.henzproduction;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle action every {@link #INTERVAL_MS} on the main thread between start and stop, so
 * a view can blink. The action itself decides what one toggle does.
 */
public class BlinkController {

    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // Each run reposts itself, so exactly one post is pending at any time and
            // removeCallbacks(tick) is enough to end the chain.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(final Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * Starts blinking; a running blink starts over instead of running twice.
     */
    public void start() {
        // Removing first drops a pending tick, so the restart toggles at once and the interval is
        // counted again from now.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
