/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio76284$18 implements Runnable {
    final Radio76284 this$0;

    Radio76284$18(Radio76284 radio76284) {
        this.this$0 = radio76284;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
