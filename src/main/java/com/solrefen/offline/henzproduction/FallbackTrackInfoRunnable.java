/*
 * Shows the track info dialog filled only from the audio item: it closes dialog 3, drops any
 * pending lookup and refreshes, then takes the title and description from the item and blanks the
 * other fields before showing dialog 2.
 */
package com.solrefen.offline.henzproduction;

final class FallbackTrackInfoRunnable
        implements Runnable {

    final Audio584337 outer;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio584337 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.clearPendingLookup();
        Audio584337.refreshTrackInfo(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio584337.updateTrackInfoView(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
