package com.solrefen.offline.henzproduction;

/**
 * A {@link Runnable} used to show track info.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio584547 activity;
	final AudioItem item;

	/**
	 * Creates the runnable for one item.
	 * 
	 * @param activity The activity to notify.
	 * @param item The item whose info is shown.
	 */
	ShowTrackInfoRunnable(Audio584547 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackState();
		// This runs before the fields below are set, so it sees the state left by resetTrackState.
		activity.updateTrackInfoViews();
		activity.trackInfoTitle = item.title;
		// Same steps as the tags listener, but no tag values are ever used.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
