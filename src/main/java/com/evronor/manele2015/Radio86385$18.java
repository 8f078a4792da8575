/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.evronor.manele2015;

import android.widget.Toast;

/**
 * Handles when track information cannot be fetched.
 *
 */

final class Radio86385$18 implements Runnable {
    final Radio86385 radio;
	
    Radio86385$18(Radio86385 radio) {
        this.radio = radio;
    }
    
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
