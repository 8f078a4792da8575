/*
 * Receives a track-info result, removes dialog 3, fills the radio's track-info fields and views,
 * then shows dialog 2.
 */
package com.evronor.manele2015;

final class Radio76291$16
  implements TrackInfoCallback
{
  final Radio76291 radio;
  final AudioItem item;
  
  Radio76291$16(Radio76291 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio76291.resetTrackInfo(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year; title and description always come from the
    // AudioItem.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Views and fields are updated and showingTrackInfo is set before the dialog is prepared and
    // shown, so it opens with the new values.
    Radio76291.updateTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    Radio76291.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
