/*
 * Shows track info for one audio item without any lookup result: it removes dialog 3, takes title
 * and description from the item, blanks artist, album, year and shoutcast, sets showingTrackInfo
 * and opens dialog 2. Unlike Radio76284$16, it calls access$5400 before filling the fields.
 */
package com.evronor.manele2015;

final class Radio76284$17 implements Runnable {
    final Radio76284 this$0;
    final AudioItem val$ai;

    Radio76284$17(Radio76284 radio76284, AudioItem audioItem) {
        this.this$0 = radio76284;
        this.val$ai = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio76284.access$5200(this.this$0);
        Radio76284.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$ai.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        Radio76284.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
