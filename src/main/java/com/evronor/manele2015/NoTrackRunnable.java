package com.evronor.manele2015;

import android.widget.Toast;

/**
 * Posted by Radio76290 when the track info progress dialog is shown with no item: removes the
 * progress dialog and shows a long toast. No track info dialog opens.
 */
final class NoTrackRunnable implements Runnable {
    final Radio76290 activity;

    NoTrackRunnable(Radio76290 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
