/*
 * Fills the radio's track-info fields from a fetched result plus the audio item's own title and
 * description, then shows the track-info dialog.
 */
package com.evronor.manele2015;

final class Radio75972$16 implements TrackInfoCallback {
	final Radio75972 radio;
	final AudioItem item;
	
	Radio75972$16(Radio75972 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		// remove the progress dialog
		radio.removeDialog(3);
		
		// clean-up
		radio.clearTrackInfo();
		
		// set new values
		radio.trackInfoTitle = 
			item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			radio.trackInfoArtist = 
				info.artist;
			radio.trackInfoAlbum = 
				info.album;
			radio.trackInfoYear = 
				info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = 
			item.description;
		
		// All fields are assigned before applyTrackInfo, and showingTrackInfo is set before the
		// dialog is prepared and shown.
		radio.applyTrackInfo();
		
		radio.showingTrackInfo = true;
		
		radio.prepareTrackInfoDialog();
		
		// open Track Info dialog
		radio.showDialog(2);
		
	}

}
