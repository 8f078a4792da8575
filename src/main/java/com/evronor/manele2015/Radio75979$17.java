/*
 * Shows dialog 2 for the captured item without looked-up details. It removes dialog 3, runs the
 * activity's access$5200 and access$5400, blanks artist, album, year and shoutcast, and takes the
 * title and description from the item before setting showingTrackInfo.
 */
package com.evronor.manele2015;

final class Radio75979$17
implements Runnable {
    final Radio75979 activity;
    final AudioItem item;

    Radio75979$17(Radio75979 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio75979.access$5200(activity);
        Radio75979.access$5400(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio75979.access$5000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
