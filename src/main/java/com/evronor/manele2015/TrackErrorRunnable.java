package com.evronor.manele2015;

final class TrackErrorRunnable implements Runnable {
    final Radio76290 this$0;

    final AudioItem val$item;

    TrackErrorRunnable(Radio76290 radio76290, AudioItem audioitem) {
        this$0 = radio76290;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Same as the lookup callback, but with no result, so every looked-up field is blank. Here
        // prepareTrackInfoDialog runs before the fields are filled.
        this$0.removeDialog(3);
        Radio76290.resetTrackInfo(this$0);
        Radio76290.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio76290.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
