package com.evronor.manele2015;

/**
 * Radio76290's result callback for an asset or remote file: shows the file's tags in the track
 * info dialog, with the item's title and description.
 */
final class RemoteInfoCallback implements TrackInfoCallback {
    final Radio76290 activity;
    final AudioItem item;

    RemoteInfoCallback(Radio76290 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // As in showTrackInfoDialog, the finished task and item are cleared first. The tags are
        // blank when they could not be read, and the station section stays empty for a file.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.removeDialog(3);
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
