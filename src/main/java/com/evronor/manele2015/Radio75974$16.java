/*
 * Fills the radio's trackInfo fields for an AudioItem from a TrackInfo result, then shows dialog 2
 * after removing dialog 3. The title and description always come from the item, while artist,
 * album and year come from the result.
 */
package com.evronor.manele2015;

final class Radio75974$16 implements TrackInfoCallback {
    final Radio75974 radio;
    final AudioItem item;

    Radio75974$16(Radio75974 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio75974.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so that
        // nothing from an earlier track remains.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio75974.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio75974.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
