/*
 * Removes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio92133$18 implements Runnable {

	  final Radio92133 radio;

	  Radio92133$18(Radio92133 radio1)
	  {
	    radio = radio1;
	  }

	  @Override
	  public final void run()
	  {
	    radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	  }
	}
