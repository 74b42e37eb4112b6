package com.solrefen.offline.henzproduction;

final class Audio584335$18 implements Runnable {
    final Audio584335 activity;
    final AudioItem item;

    Audio584335$18(Audio584335 audio584335, AudioItem audioItem) {
        this.activity = audio584335;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // No lookup result: all track fields are cleared, and only the item title and description
        // are kept.
        this.activity.removeDialog(3);
        Audio584335.access$5300(this.activity);
        Audio584335.access$5500(this.activity);
        this.activity.trackInfoItemTitle = this.item.title;
        this.activity.trackInfoTitle = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoExtra = "";
        this.activity.trackInfoItemDescription = this.item.description;
        Audio584335.access$5100(this.activity);
        // The changed flag is set before the dialog opens, so it shows the cleared values.
        this.activity.trackInfoChanged = true;
        this.activity.showDialog(2);
    }
}
