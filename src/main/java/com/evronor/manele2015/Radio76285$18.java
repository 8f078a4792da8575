package com.evronor.manele2015;

import android.widget.Toast;

final class Radio76285$18 implements Runnable {

    final Radio76285 radio;

    Radio76285$18(Radio76285 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is closed before the toast so it does not stay open after a failed lookup.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
