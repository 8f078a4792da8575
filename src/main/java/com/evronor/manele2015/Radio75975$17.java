/*
 * Fills the track info fields from the AudioItem alone, leaving artist, album, year and shoutcast
 * empty. It then removes dialog 3, refreshes the views and shows dialog 2, in the same order as
 * Radio75975$16.
 */
package com.evronor.manele2015;

final class Radio75975$17 implements Runnable {
    final Radio75975 radio;
    final AudioItem item;

    Radio75975$17(Radio75975 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void run() {
        radio.removeDialog(3);
        radio.showNotification();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.audioSearchWebView();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }
}
