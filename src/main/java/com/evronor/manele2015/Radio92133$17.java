/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast left empty. Here the dialog is prepared before the fields are filled, then
 * the views are updated and dialog 2 is shown.
 */
package com.evronor.manele2015;

final class Radio92133$17 implements Runnable {

	  final Radio92133 radio;
	  final AudioItem item;

	  Radio92133$17(Radio92133 radio1, AudioItem audioitem)
	  {
	    radio = radio1;
	    item = audioitem;
	  }

	  @Override
	  public final void run()
	  {
	    radio.removeDialog(3);
	    radio.clearTrackInfoState();
	    radio.prepareTrackInfoDialog();
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    radio.updateTrackInfoViews();
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	  }
	}
