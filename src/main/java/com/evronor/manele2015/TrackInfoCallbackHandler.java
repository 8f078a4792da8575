/*
 * Shows fetched track info for one audio item in the activity. Title and description come from the
 * item, and artist, album and year come from the callback. Dialog 3 is removed and dialog 2 is
 * shown afterwards.
 */
package com.evronor.manele2015;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    final Radio92135 activity;
    final AudioItem item;

    TrackInfoCallbackHandler(Radio92135 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.saveListState();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, showing only the item's own title and description
        // with empty strings for the rest.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateNowPlaying();
        this.activity.showingTrackInfo = true;
        this.activity.restoreScroll();
        this.activity.showDialog(2);
        return;
    }
}
