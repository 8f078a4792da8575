/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio76286$18 implements Runnable {
    final Radio76286 radio;
    
    Radio76286$18(Radio76286 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        
        Toast.makeText(radio, R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
    }
}
