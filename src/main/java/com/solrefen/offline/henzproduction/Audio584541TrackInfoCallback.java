/*
 * Fills the activity's track-info fields from a lookup result for one AudioItem and shows dialog
 * 2, after removing dialog 3 and cancelling the pending track-info request.
 */
package com.solrefen.offline.henzproduction;

final class Audio584541TrackInfoCallback implements TrackLookupListener
{
	final AudioItem item;
	final Audio584541 activity;
	
	Audio584541TrackInfoCallback(Audio584541 audio584541, AudioItem audioItem)
	{
		activity = audio584541;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
