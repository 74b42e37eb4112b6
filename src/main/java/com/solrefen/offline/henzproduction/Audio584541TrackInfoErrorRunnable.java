/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.solrefen.offline.henzproduction;

import android.widget.Toast;

final class Audio584541TrackInfoErrorRunnable implements Runnable
{
	final Audio584541 activity;

	Audio584541TrackInfoErrorRunnable(Audio584541 audio584541)
	{
		activity = audio584541;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
