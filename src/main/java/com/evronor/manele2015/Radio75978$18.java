/*
 * Removes dialog 3 and shows a toast that track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.evronor.manele2015;

import android.widget.Toast;

final class Radio75978$18 implements Runnable
{
  final Radio75978 owner;

  Radio75978$18(Radio75978 radio)
  {
    owner = radio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
