package com.evronor.manele2015;

final class Radio76285$17 implements Runnable {

    final Radio76285 radio;
    final AudioItem item;

    Radio76285$17(Radio76285 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Used when no lookup is done: only the item's title and description are shown, and every
        // other field is blanked.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        // All fields are assigned before updateTrackInfoViews and showDialog(2).
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
