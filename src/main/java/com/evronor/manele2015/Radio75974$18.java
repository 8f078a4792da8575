/*
 * Runnable that removes dialog 3 and shows unable_to_get_track_info as a toast of length 1, which
 * is Toast.LENGTH_LONG.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio75974$18 implements Runnable {
    final Radio75974 radio;

    Radio75974$18(Radio75974 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
