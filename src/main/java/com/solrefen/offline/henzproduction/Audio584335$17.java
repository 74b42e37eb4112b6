package com.solrefen.offline.henzproduction;

final class Audio584335$17 implements TrackLookupListener {
    final Audio584335 activity;
    final AudioItem item;

    Audio584335$17(Audio584335 audio584335, AudioItem audioItem) {
        this.activity = audio584335;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackLookup) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio584335.access$5300(this.activity);
        this.activity.trackInfoItemTitle = this.item.title;
        if (trackLookup != null) {
            this.activity.trackInfoTitle = trackLookup.title;
            this.activity.trackInfoArtist = trackLookup.artist;
            this.activity.trackInfoAlbum = trackLookup.album;
        } else {
            // A null lookup clears these fields, so values from an earlier track never carry over.
            this.activity.trackInfoTitle = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
        }
        this.activity.trackInfoExtra = "";
        this.activity.trackInfoItemDescription = this.item.description;
        Audio584335.access$5100(this.activity);
        // The fields and the changed flag are set before showDialog(2), so the dialog reads the
        // new values.
        this.activity.trackInfoChanged = true;
        Audio584335.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
