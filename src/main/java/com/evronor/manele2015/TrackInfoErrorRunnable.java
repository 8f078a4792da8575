/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio92135 activity;

    TrackInfoErrorRunnable(Radio92135 activity) {
        this.activity = activity;
        return;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        return;
    }
}
