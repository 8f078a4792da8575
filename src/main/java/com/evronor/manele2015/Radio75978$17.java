/*
 * Shows the same track-info dialog using only the item's title and description, with artist,
 * album, year and shoutcast cleared.
 */
package com.evronor.manele2015;

final class Radio75978$17 implements Runnable
{
  final Radio75978 owner;
  final AudioItem item;

  Radio75978$17(Radio75978 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Radio75978.access$5200(owner);
    // Here access$5400 runs before the fields are set, not after as in the TrackInfo callback.
    Radio75978.access$5400(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio75978.access$5000(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
