/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio75975$18 implements Runnable {
    final Radio75975 radio;

    Radio75975$18(Radio75975 radio) {
        this.radio = radio;
    }

    @Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
