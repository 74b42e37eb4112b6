/*
 * Closes dialog 3 on the given activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.solrefen.offline.henzproduction;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {

    final AndromoActivity outer;

    TrackInfoErrorRunnable(AndromoActivity audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
