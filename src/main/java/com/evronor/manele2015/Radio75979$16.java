/*
 * Fills the activity's track-info fields from the captured item and the callback result, and uses
 * empty strings for artist, album and year when trackInfo is null. It removes dialog 3 first and
 * shows dialog 2 last, after the activity's access$5200, access$5000 and access$5400 calls; the
 * shoutcast field is cleared and showingTrackInfo is set before dialog 2 appears.
 */
package com.evronor.manele2015;

final class Radio75979$16
implements TrackInfoCallback {
    final Radio75979 activity;
    final AudioItem item;

    Radio75979$16(Radio75979 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Radio75979.access$5200(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio75979.access$5000(activity);
        activity.showingTrackInfo = true;
        Radio75979.access$5400(activity);
        activity.showDialog(2);
    }
}
