/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, since 1 equals
 * Toast.LENGTH_LONG.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio92134$18
    implements Runnable
{

    final Radio92134 owner;

    Radio92134$18(Radio92134 radio92134)
    {
        owner = radio92134;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
