package com.evronor.manele2015;

final class RemoteInfoCallback implements TrackInfoCallback {
    final Radio76290 this$0;

    final AudioItem val$item;

    RemoteInfoCallback(Radio76290 radio76290, AudioItem audioitem) {
        this$0 = radio76290;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. Artist, album and year come from the
        // lookup, or are blank when it returns null, and the shoutcast field is always cleared.
        this$0.removeDialog(3);
        Radio76290.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio76290.updateTrackInfoViews(this$0);
        // Views are updated only after every field is set, and the flag is set before showDialog.
        this$0.showingTrackInfo = true;
        Radio76290.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
