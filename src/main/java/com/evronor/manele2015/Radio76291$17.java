/*
 * Runnable that removes dialog 3 and shows dialog 2 holding only the item's title and description,
 * with artist, album, year and shoutcast fields blank.
 */
package com.evronor.manele2015;

final class Radio76291$17
  implements Runnable
{
  final Radio76291 radio;
  final AudioItem item;
  
  Radio76291$17(Radio76291 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio76291.resetTrackInfo(this.radio);
    // Unlike the TrackInfo callback, this prepares the dialog before the fields are set.
    Radio76291.prepareTrackInfoDialog(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio76291.updateTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
