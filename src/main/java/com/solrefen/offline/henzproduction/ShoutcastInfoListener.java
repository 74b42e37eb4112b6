/*
 * Passes one HttpInfoTask result for an audio item to Audio584337: received info goes to
 * showTrackInfo together with that item, while an error may store the failing url in lastBadHtml
 * and any other code is ignored.
 */
package com.solrefen.offline.henzproduction;

final class ShoutcastInfoListener
        implements HttpInfoTask.Callback {

    final Audio584337 outer;
    final AudioItem item;

    ShoutcastInfoListener(Audio584337 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // only these two error codes keep the stream url
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                break;
        }
    }
}
