/*
 * Runnable that shows the track-info dialog from the item alone. The artist, album, year and
 * shoutcast fields are left blank, and the title and description come from the item.
 */
package com.evronor.manele2015;

final class Radio75976$17 implements Runnable {
    final Radio75976 radio;
    final AudioItem item;

    Radio75976$17(Radio75976 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Fields are reset and views cleared before the new values are set, then refreshed, so
        // nothing from an earlier track remains.
        Radio75976.resetTrackInfoState(radio);
        Radio75976.clearTrackInfoViews(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75976.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
