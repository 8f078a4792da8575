/*
 * Handles track info delivered for one AudioItem: it closes dialog 3, fills the owner's trackInfo
 * fields from the item and, when present, from the TrackInfo, sets showingTrackInfo and then opens
 * dialog 2.
 */
package com.evronor.manele2015;

final class Radio92134$16
    implements TrackInfoCallback
{

    final Radio92134 owner;
    final AudioItem item;

    Radio92134$16(Radio92134 radio92134, AudioItem audioitem)
    {
        owner = radio92134;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio92134.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so no values from an earlier
        // item remain.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio92134.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio92134.access$5400(owner);
        owner.showDialog(2);
    }
}
