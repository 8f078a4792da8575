/*
 * Passes the result of a stream-info fetch for one audio item to the activity's handleTrackInfo.
 * On error, only codes -3 and -1 record the URL in lastBadUrl, and other codes are ignored.
 */
package com.evronor.manele2015;

final class TrackInfoLoadListener implements StreamInfoTask.FetchListener {
    final Radio92135 activity;
    final AudioItem item;

    TrackInfoLoadListener(Radio92135 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onTrackInfoReceived(StreamInfo trackInfo) {
        this.activity.handleTrackInfo(this.item, trackInfo);
        return;
    }

    @Override
    public final void onError(String url, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastBadUrl = url;
        }
        return;
    }
}
