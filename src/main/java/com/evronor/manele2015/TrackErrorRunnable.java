package com.evronor.manele2015;

/**
 * Posted by Radio76290 when an asset cannot be opened for its track info: the dialog opens with
 * only the item's own title and description.
 */
final class TrackErrorRunnable implements Runnable {
    final Radio76290 activity;
    final AudioItem item;

    TrackErrorRunnable(Radio76290 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.showTrackInfoDialog(item, TrackInfo2.empty());
    }
}
