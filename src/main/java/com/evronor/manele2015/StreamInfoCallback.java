package com.evronor.manele2015;

/**
 * Radio76290's result callback for a live stream's station info: hands the result to the
 * activity's track info dialog.
 */
final class StreamInfoCallback implements TrackInfoLoader.Listener {
    final Radio76290 activity;
    final AudioItem item;

    StreamInfoCallback(Radio76290 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 info) {
        activity.showTrackInfoDialog(item, info);
    }

    /**
     * Remembers the failing stream, so it is not asked again, and shows the item without stream info.
     */
    @Override
    public final void onError() {
        activity.lastBadUrl = item.uri;
        activity.showTrackInfoDialog(item, TrackInfo2.empty());
    }
}
