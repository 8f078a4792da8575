/*
 * Passes stream info loaded for one audio item, together with that item, to its Radio75978 owner,
 * and may keep error text.
 */
package com.evronor.manele2015;

final class Radio75978$15 implements TrackInfo2Loader.LoadCallback
{
  final Radio75978 owner;
  final AudioItem item;

  Radio75978$15(Radio75978 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }

  @Override
  public final void onLoaded(StreamInfo info)
  {
    Radio75978.access$3100(owner, item, info);
  }

  @Override
  public final void onError(String text, int i)
  {
    // Only error codes -3 and -1 store the text on the owner; any other code is ignored.
    if (i == -3 || i == -1)
    {
      owner.loadErrorText = text;
    }
  }
}
