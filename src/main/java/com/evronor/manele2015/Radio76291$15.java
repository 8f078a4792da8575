/*
 * Load callback for a track-info request: a loaded source is handed to showTrackInfoDialog along
 * with the AudioItem, and error codes -3 or -1 record the URL in lastBadUrl.
 */
package com.evronor.manele2015;

final class Radio76291$15
  implements AudioSourceCallbacks.LoadCallback
{
  final Radio76291 radio;
  final AudioItem item;
  
  Radio76291$15(Radio76291 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(AudioSource source)
  {
    Radio76291.showTrackInfoDialog(this.radio, this.item, source);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Any other error code leaves lastBadUrl unchanged.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.radio.lastBadUrl = url;
    }
  }
}
