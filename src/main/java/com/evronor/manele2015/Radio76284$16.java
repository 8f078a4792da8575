/*
 * Fills the track-info fields of Radio76284 from a TrackInfo result for one audio item, then shows
 * dialog 2 in place of dialog 3. Title and description always come from the item; artist, album
 * and year come from the result, or become empty strings when it is null, and the shoutcast field
 * is always cleared.
 */
package com.evronor.manele2015;

final class Radio76284$16 implements TrackInfoCallback {
    final Radio76284 this$0;
    final AudioItem val$ai;

    Radio76284$16(Radio76284 radio76284, AudioItem audioItem) {
        this.this$0 = radio76284;
        this.val$ai = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.this$0.removeDialog(3);
        Radio76284.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$ai.title;
        if (ti != null) {
            this.this$0.trackInfoArtist = ti.artist;
            this.this$0.trackInfoAlbum = ti.album;
            this.this$0.trackInfoYear = ti.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        Radio76284.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio76284.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
