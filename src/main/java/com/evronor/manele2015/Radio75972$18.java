/*
 * Handles a failed track-info lookup by dropping the progress dialog and showing a long error
 * toast.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio75972$18 implements Runnable {
	final Radio75972 radio;

	Radio75972$18(Radio75972 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		
		// remove the progress dialog
		radio.removeDialog(3);
		
		Toast.makeText(radio, 
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
