/*
 * Shows dialog 2 for one AudioItem with only its title and description, leaving artist, album,
 * year and shoutcast blank.
 */
package com.solrefen.offline.henzproduction;

final class Audio584541TrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio584541 activity;

	Audio584541TrackInfoRunnable(Audio584541 audio584541, AudioItem audioItem)
	{
		activity = audio584541;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		// Here the dialog is prepared before the fields are filled, the reverse of the callback's
		// order.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;	
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
