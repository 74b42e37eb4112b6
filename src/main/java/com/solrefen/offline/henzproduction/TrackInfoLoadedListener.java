/*
 * Fills the activity's track-info fields once a tag lookup for one item finishes. It takes the
 * title and description from the item and the artist, album and year from the looked-up tags, then
 * refreshes the views and shows dialog 2.
 */
package com.solrefen.offline.henzproduction;

/**
 * Simple class that knows how to show track info.
 */
final class TrackInfoLoadedListener implements TrackLookupListener {
	private final Audio584547 activity;
	private final AudioItem item;
	
	TrackInfoLoadedListener(Audio584547 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo audioTags) {
		activity.removeDialog(3);
		activity.resetTrackState();
		activity.trackInfoTitle = item.title;
		if (audioTags != null) {
			activity.trackInfoArtist =
				audioTags.artist;
			activity.trackInfoAlbum =
				audioTags.album;
			activity.trackInfoYear =
				audioTags.year;
		} else {
			// A null lookup result sets artist, album and year to empty strings, so this path
			// writes no null into those fields.
			activity.trackInfoArtist = ""; 
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackViews();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoViews();
		activity.showDialog(2);
	}
}
