/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and shoutcast. Unlike the TrackInfo callback, it calls access$5400 before setting the
 * fields rather than after setting showingTrackInfo.
 */
package com.evronor.manele2015;

final class Radio75974$17 implements Runnable {
    final Radio75974 radio;
    final AudioItem item;

    Radio75974$17(Radio75974 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio75974.access$5200(this.radio);
        Radio75974.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio75974.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
