/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained, with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio76291$18
  implements Runnable
{
  final Radio76291 radio;
  
  Radio76291$18(Radio76291 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
