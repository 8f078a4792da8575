/*
 * Fills the radio's track-info fields once a remote file's tags arrive, taking title and
 * description from the item and artist, album and year from the tags, then refreshes the views and
 * shows dialog 2 in place of dialog 3.
 */
package com.evronor.manele2015;

final class RemoteInfoCallback implements TrackInfoCallback {
    final Radio76290 radio;

    final AudioItem item;

    RemoteInfoCallback(Radio76290 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio76290.resetTrackInfo(radio);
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
        // A file has no stream status, so the Shoutcast field stays blank.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76290.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio76290.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
