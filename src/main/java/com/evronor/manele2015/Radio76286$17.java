/*
 * Shows the track-info dialog for an item with no lookup data: only the title and description come
 * from the item, and every other field is emptied.
 */
package com.evronor.manele2015;

final class Radio76286$17 implements Runnable {
    final Radio76286 radio;
    private final AudioItem item;
    
    Radio76286$17(Radio76286 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the IMDB info thread stopped before the fields are filled and
        // dialog 2 is shown.
        radio.removeDialog(3);
        radio.stopGetIMDBInfoThread();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.parseTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDialog();
        radio.showDialog(2);
    }
}
