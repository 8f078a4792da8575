/*
 * Shows the track info dialog for a row whose tags could not be read: it closes the progress
 * dialog, then fills the screen's info fields from the row alone.
 */
package com.evronor.manele2015;

final class TrackErrorRunnable implements Runnable {
    final Radio76290 radio;

    final AudioItem item;

    TrackErrorRunnable(Radio76290 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio76290.resetTrackInfo(radio);
        Radio76290.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        // Tags and stream details stay empty, so the dialog shows just the row's title and
        // description.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76290.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
