package com.solrefen.offline.henzproduction;

final class Audio584335$16 implements HttpInfoTask.Callback {
    final Audio584335 activity;
    final AudioItem item;

    Audio584335$16(Audio584335 audio584335, AudioItem audioItem) {
        this.activity = audio584335;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        Audio584335.access$3300(this.activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message; other errors leave infoErrorMessage as it was.
        if (i == -3 || i == -1) {
            this.activity.infoErrorMessage = str;
        }
    }
}
