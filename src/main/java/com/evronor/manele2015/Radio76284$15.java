/*
 * Passes track information loaded for one audio item to Radio76284.access$3100; on reason -3 or -1
 * it keeps the returned HTML in lastBadHtml, and other errors are ignored.
 */
package com.evronor.manele2015;

final class Radio76284$15 implements TrackInfoLoader.LoadCallback {
    final Radio76284 this$0;
    final AudioItem val$ai;

    Radio76284$15(Radio76284 radio76284, AudioItem audioItem) {
        this.this$0 = radio76284;
        this.val$ai = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo ti) {
        Radio76284.access$3100(this.this$0, this.val$ai, ti);
    }

    @Override
    public final void onError(String html, int reason) {
        if (-3 == reason || -1 == reason) {
            this.this$0.lastBadHtml = html;
        }
    }
}
