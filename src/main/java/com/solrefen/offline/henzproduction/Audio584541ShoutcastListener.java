package com.solrefen.offline.henzproduction;

/**
 * Forwards HttpInfoTask callbacks for one AudioItem to the activity.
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
	public final void onError(String url, int code)
	{
		// Only the error codes -3 and -1 keep the URL.
		if (code != -3 && code != -1) {
			return;
		}
		// Any other code leaves shoutcastUrl unchanged.
		activity.shoutcastUrl = url;
	}
}
