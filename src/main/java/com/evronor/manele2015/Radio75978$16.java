/*
 * Fills the owner's track-info fields from a TrackInfo result and the item's own title and
 * description, then removes dialog 3 and shows dialog 2.
 */
package com.evronor.manele2015;

final class Radio75978$16 implements TrackInfoCallback
{
  final Radio75978 owner;
  final AudioItem item;

  Radio75978$16(Radio75978 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    Radio75978.access$5200(owner);
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty rather than
    // keeping values from an earlier track.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio75978.access$5000(owner);
    owner.showingTrackInfo = true;
    Radio75978.access$5400(owner);
    owner.showDialog(2);
  }
}
