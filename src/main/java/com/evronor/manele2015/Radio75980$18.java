package com.evronor.manele2015;

import android.widget.Toast;

/** Reports a failure to get track info. */
final class Radio75980$18
	implements Runnable
{
	/** Parent activity. */
	final Radio75980 radio;
	
	/** Constructor.
	 * @param activity The parent activity. */
	Radio75980$18(
			Radio75980 activity)
	{
		radio = activity;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed and no info dialog is opened. Only the long toast reports the
		// failure.
		radio.removeDialog(3);
		Toast.makeText(radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
