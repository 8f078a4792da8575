package com.evronor.manele2015;

final class StreamInfoCallback implements TrackInfoLoader.Listener {
    final Radio76290 radio;
    final AudioItem item;

    StreamInfoCallback(Radio76290 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(StreamInfo streamInfo) {
        radio.showTrackInfoDialog(item, streamInfo);
    }

    @Override
    public final void onError() {
        // The failing stream is recorded as lastBadUrl, so it is not asked again, and the dialog
        // shows the item without stream info.
        radio.lastBadUrl = item.uri;
        radio.showTrackInfoDialog(item, StreamInfo.empty());
    }
}
