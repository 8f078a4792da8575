/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on the activity.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio75979$18
implements Runnable {
    final Radio75979 activity;

    Radio75979$18(Radio75979 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
