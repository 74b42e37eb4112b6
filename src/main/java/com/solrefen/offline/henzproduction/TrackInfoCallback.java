package com.solrefen.offline.henzproduction;

/**
 * A wrapper class for all callbacks that are invoked by a single
 * {@link HttpInfoTask} by the {@link Audio584547} activity.
 */
final class TrackInfoCallback implements HttpInfoTask.Callback {
	final Audio584547 activity;
	final AudioItem item;

	/**
	 * Creates the callbacks for one item.
	 * 
	 * @param activity The activity on which the call should be executed.
	 * @param item The audio item whose info is requested.
	 */
	TrackInfoCallback(Audio584547 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoReceived(final ShoutcastInfo info) {
		// The activity is called directly, with no hand-off to another thread.
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only the error codes -3 and -1 keep the stream url
		if (code == -3 ||
			code == -1) {
			// Only the most recent such url is kept. Other error codes leave lastBadHtml
			// unchanged.
			activity.lastBadHtml = url;
		}
	}
}
