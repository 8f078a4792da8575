/*
 * Handles the track info fetch for one AudioItem: a loaded StreamInfo goes to
 * Radio75973.showTrackInfo, and for error codes -3 or -1 the error string is kept in lastBadHtml.
 */
package com.evronor.manele2015;

final class Radio75973$15 implements TrackInfoFetcher.LoadCallback {
    final Radio75973 this$0;
    final AudioItem val$a;

    Radio75973$15(Radio75973 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onTrackInfoLoaded(StreamInfo trackInfo2){
        Radio75973.showTrackInfo(this$0, val$a, trackInfo2);
    }

    @Override
    public final void onLoadError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
