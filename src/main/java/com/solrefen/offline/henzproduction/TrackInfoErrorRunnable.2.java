package com.solrefen.offline.henzproduction;

import android.widget.Toast;

/**
 * Very simple class that shows a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio584547 activity;

	TrackInfoErrorRunnable(Audio584547 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a long toast is shown. No track fields change.
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
