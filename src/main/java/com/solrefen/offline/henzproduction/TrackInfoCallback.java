package com.solrefen.offline.henzproduction;

/**
 * A wrapper class for all callbacks that are invoked by a single
 * {@link HttpInfoTask} by the {@link Audio584547} activity.
 */
final class TrackInfoCallback implements HttpInfoTask.Callback {
	final Audio584547 activity;
	final AudioItem item;

	/**
	 * Default constructor.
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
	public final void onError(final String htmlResponse, final int status) {
		// Only the status codes -3 and -1 keep the response
		if (status == -3 ||
			status == -1) {
			// Only the most recent such response is kept. Other error codes leave lastBadHtml
			// unchanged.
			activity.lastBadHtml = htmlResponse;
		}
	}
}
