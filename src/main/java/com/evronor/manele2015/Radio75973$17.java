/*
 * Shows the track info dialog using only the AudioItem's title and description, with artist,
 * album, year and shoutcast blank, after removing dialog 3.
 */
package com.evronor.manele2015;

final class Radio75973$17 implements Runnable {
    final Radio75973 this$0;
    final AudioItem val$a;

    Radio75973$17(Radio75973 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio75973.clearTrackInfoState(this$0);
        // Here the dialog is prepared before the fields are assigned, and updateTrackInfoViews
        // then applies them.
        Radio75973.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio75973.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
