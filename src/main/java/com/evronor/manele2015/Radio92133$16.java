/*
 * Fills the Radio92133 track-info fields from a track-info result and shows dialog 2 after
 * removing dialog 3. The title and description come from the item. Artist, album and year come
 * from the result, or are empty when it is null, and the Shoutcast field is always cleared. Views
 * are updated before the dialog is prepared and shown.
 */
package com.evronor.manele2015;

final class Radio92133$16 implements TrackInfoCallback {

	  final Radio92133 radio;
	  final AudioItem item;

	  Radio92133$16(Radio92133 radio1, AudioItem audioitem)
	  {
	    radio = radio1;
	    item = audioitem;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo taginfo)
	  {
	    radio.removeDialog(3);
	    radio.clearTrackInfoState();
	    radio.trackInfoTitle = item.title;
	    if(taginfo != null)
	    {
	      radio.trackInfoArtist = taginfo.artist;
	      radio.trackInfoAlbum = taginfo.album;
	      radio.trackInfoYear = taginfo.year;
	    } else
	    {
	      radio.trackInfoArtist = "";
	      radio.trackInfoAlbum = "";
	      radio.trackInfoYear = "";
	    }
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    radio.updateTrackInfoViews();
	    radio.showingTrackInfo = true;
	    radio.prepareTrackInfoDialog();
	    radio.showDialog(2);
	  }
	}
