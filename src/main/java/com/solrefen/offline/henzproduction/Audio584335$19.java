package com.solrefen.offline.henzproduction;

import android.widget.Toast;

final class Audio584335$19 implements Runnable {
    final Audio584335 activity;

    Audio584335$19(Audio584335 audio584335) {
        this.activity = audio584335;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
