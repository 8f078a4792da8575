/*
 * Closes dialog 3, fills the activity's track fields from the item and the fetched info, and then
 * shows dialog 2.
 */
package com.evronor.manele2015;

/**
 * Handles the track information result.
 *
 */

final class Radio86385$16 implements TrackInfoCallback {
    final Radio86385 radio;
	
	final AudioItem item;

	Radio86385$16(Radio86385 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio86385.access$5200(radio);
		radio.trackTitle = item.title;
		// Without info, artist, album and year are cleared to empty strings so values from an
		// earlier track are not shown.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio86385.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio86385.access$5400(radio);
		radio.showDialog(2);
	}
}
