/*
 * Fills the activity's track-info fields from the audio item alone: title and description are set
 * and the other fields are blanked. It then saves list state, restores scroll, updates the
 * now-playing view, sets showingTrackInfo and replaces dialog 3 with dialog 2.
 */
package com.evronor.manele2015;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio92135 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio92135 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.saveListState();
        this.activity.restoreScroll();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateNowPlaying();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        return;
    }
}
