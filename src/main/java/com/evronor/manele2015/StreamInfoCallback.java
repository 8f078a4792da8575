package com.evronor.manele2015;

final class StreamInfoCallback implements TrackInfoLoader.Listener {
    final Radio76290 this$0;
    final AudioItem val$item;

    StreamInfoCallback(Radio76290 radio76290, AudioItem audioitem) {
        this$0 = radio76290;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(StreamInfo trackinfo2) {
        this$0.showTrackInfoDialog(val$item, trackinfo2);
    }

    @Override
    public final void onError() {
        // The failing stream is recorded as lastBadUrl, so it is not asked again, and the dialog
        // shows the item without stream info.
        this$0.lastBadUrl = val$item.uri;
        this$0.showTrackInfoDialog(val$item, StreamInfo.empty());
    }
}
