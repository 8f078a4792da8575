package com.evronor.manele2015;

import android.widget.Toast;

/** Closes the progress dialog and reports that the track info could not be retrieved. */
final class Radio75977$18 implements Runnable {
    /** Reference to this instance of {@link Radio75977} activity class. */
    final Radio75977 owner;

    Radio75977$18(final Radio75977 m) {
        owner = m;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The toast uses the activity as its context, so this must run on the main thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
