/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio86386$18 implements Runnable{

		final Radio86386 this$0;

		Radio86386$18(Radio86386 this$0) {
			this.this$0 = this$0;
		}
		
        @Override
        public final void run() {
        		this$0.removeDialog(3);
        		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
