/*
 * Fills the activity's track info fields from a received TrackInfo and the AudioItem, then removes
 * dialog 3 and shows dialog 2.
 */
package com.evronor.manele2015;

final class Radio75973$16 implements TrackInfoCallback {
    final Radio75973 this$0;
    final AudioItem val$a;

    Radio75973$16(Radio75973 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo){
        this$0.removeDialog(3);
        Radio75973.clearTrackInfoState(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank and the
        // item's own title and description.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio75973.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        // Runs after the fields are filled in, unlike Radio75973$17, which prepares the dialog
        // before setting them.
        Radio75973.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
