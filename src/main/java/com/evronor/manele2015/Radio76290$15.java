package com.evronor.manele2015;

final class Radio76290$15 implements TrackInfoFetcher.LoadCallback {
    final Radio76290 this$0;
    final AudioItem val$item;

    Radio76290$15(Radio76290 radio76290, AudioItem audioitem) {
        this$0 = radio76290;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2) {
        this$0.showTrackInfoDialog(val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the failing string as lastBadUrl. Any other code is ignored.
        if (i == -3) {
            this$0.lastBadUrl = s;
        } else if (i == -1) {
            this$0.lastBadUrl = s;
        }
    }
}
