/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio75976$18 implements Runnable {
    final Radio75976 radio;

    Radio75976$18(Radio75976 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
