/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio75973$18 implements Runnable {
    final Radio75973 this$0;

    Radio75973$18(Radio75973 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
