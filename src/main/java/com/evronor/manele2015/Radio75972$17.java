/*
 * Shows the track-info dialog for an item using only its title and description, with every other
 * field blank.
 */
package com.evronor.manele2015;

final class Radio75972$17 implements Runnable {
	final Radio75972 radio;
	final AudioItem item;
	
	Radio75972$17(Radio75972 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		// remove the progress dialog
		radio.removeDialog(3);
		
		// clean-up
		radio.clearTrackInfo();
		// Unlike Radio75972$16, the dialog is prepared here before the new field values are set
		// and applied.
		radio.prepareTrackInfoDialog();
		
		// set new values
		radio.trackInfoTitle = 
			item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = 
			item.description;
		
		radio.applyTrackInfo();
		
		radio.showingTrackInfo = true;
		
		// open Track Info dialog
		radio.showDialog(2);
	}

}
