package com.solrefen.offline.henzproduction;

/**
 * Forwards ShoutcastClient callbacks for one AudioItem to the activity.
 */
final class Audio584541ShoutcastListener implements HttpInfoTask.Callback
{
	final AudioItem item;
	final Audio584541 activity;
	
	Audio584541ShoutcastListener(Audio584541 audio584541, AudioItem audioItem)
	{
		activity = audio584541;
		item = audioItem;
	}
	
	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo)
	{
		activity.showShoutcastInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int status)
	{
		// Only the status codes -3 and -1 keep the URL.
		if (status != -3 && status != -1) {
			return;
		}
		// Any other status leaves shoutcastUrl unchanged.
		activity.shoutcastUrl = url;
	}
}
