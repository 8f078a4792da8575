/*
 * Fills the activity's track-info fields from a lookup result plus the captured item, then closes
 * dialog 3 and shows dialog 2.
 */
package com.evronor.manele2015;

final class Radio76286$16 implements TrackInfoCallback {
    final Radio76286 radio;
    private final AudioItem item;
    
    Radio76286$16(Radio76286 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        radio.removeDialog(3);
        radio.stopGetIMDBInfoThread();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog; artist, album and year are set to empty strings,
        // so values from an earlier track are overwritten.
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here, whatever the lookup returned.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.parseTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDialog();
        radio.showDialog(2);
    }
}
