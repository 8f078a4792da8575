/*
 * Once track info arrives for one AudioItem, removes dialog 3 and refreshes the notification. It
 * then takes title and description from the item and artist, album and year from the result,
 * refreshes the track info views and shows dialog 2.
 */
package com.evronor.manele2015;

final class Radio75975$16 implements TrackInfoCallback {
    final Radio75975 radio;
    final AudioItem item;

    Radio75975$16(Radio75975 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.showNotification();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.audioSearchWebView();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }
}
