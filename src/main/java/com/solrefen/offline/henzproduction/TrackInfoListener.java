/*
 * Fills the Audio584337 track info fields from a lookup result for one audio item and shows dialog
 * 2, after closing dialog 3 and dropping the pending lookup.
 */
package com.solrefen.offline.henzproduction;

final class TrackInfoListener
        implements TrackLookupListener {

    final Audio584337 outer;
    final AudioItem item;

    TrackInfoListener(Audio584337 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);

        outer.clearPendingLookup();

        outer.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year blanked and the item's
        // title and description kept.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio584337.updateTrackInfoView(outer);
        outer.showingTrackInfo = true;
        Audio584337.refreshTrackInfo(outer);

        outer.showDialog(2);
    }

}
