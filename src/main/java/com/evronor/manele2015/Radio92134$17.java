/*
 * Shows the track info dialog for one AudioItem with only its title and description, clearing the
 * artist, album, year and shoutcast fields first.
 */
package com.evronor.manele2015;

final class Radio92134$17
    implements Runnable
{

    final Radio92134 owner;
    final AudioItem item;

    Radio92134$17(Radio92134 radio92134, AudioItem audioitem)
    {
        owner = radio92134;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio92134.access$5200(owner);
        // Unlike the TrackInfoCallback path, access$5400 runs here before the fields are filled.
        Radio92134.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio92134.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
