package com.evronor.manele2015;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    final Radio76290 this$0;

    NoTrackRunnable(Radio76290 radio76290) {
        this$0 = radio76290;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows only a long toast. No track-info dialog opens.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
