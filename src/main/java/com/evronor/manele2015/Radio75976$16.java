/*
 * Fills the activity's track-info fields for an item and then shows that dialog. Title and
 * description come from the item, while artist, album and year come from the loaded info.
 */
package com.evronor.manele2015;

final class Radio75976$16 implements TrackInfoCallback {
    final Radio75976 radio;
    final AudioItem item;

    Radio75976$16(Radio75976 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio75976.resetTrackInfoState(radio);
        Radio75976.clearTrackInfoViews(radio);
        radio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with blank artist, album and year.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75976.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
