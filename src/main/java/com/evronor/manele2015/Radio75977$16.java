/*
 * Fills the owner activity's track-info fields from a received TrackInfo for one audio item, then
 * removes dialog 3 and shows dialog 2, with resetTrackInfo running before the fields are set and
 * updateTrackInfo and prepareTrackInfoDialog after.
 */
package com.evronor.manele2015;

/* TrackInfo callbacks. */
final class Radio75977$16 implements TrackInfoCallback {
    final Radio75977 owner;

    final AudioItem item;

    Radio75977$16(final Radio75977 m, final AudioItem item) {
        owner = m;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        Radio75977.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null info leaves artist, album and year empty, so the dialog still shows the item's
        // own title and description.
        if (null != info) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio75977.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        Radio75977.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
