/*
 * Shows the item's title and description with the other track fields cleared, closing dialog 3
 * first and then showing dialog 2.
 */
package com.evronor.manele2015;

/**
 * Handles when no track information is returned.
 *
 */

final class Radio86385$17 implements Runnable {
    final Radio86385 radio;
	
	final AudioItem item;
	
    Radio86385$17(Radio86385 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio86385.access$5200(radio);
        Radio86385.access$5400(radio);
        radio.trackTitle = item.title;
        // Cleared so fields from an earlier track do not appear in the dialog.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio86385.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
