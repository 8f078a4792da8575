/*
 * When run, removes dialog 3 from the given Radio76290 and shows the unable_to_get_track_info
 * string as a long toast, using that screen as the Context.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    final Radio76290 radio;

    NoTrackRunnable(Radio76290 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
