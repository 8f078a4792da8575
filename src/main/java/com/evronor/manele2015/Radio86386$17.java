/*
 * Shows dialog 2 for one AudioItem after removing dialog 3, using only its title and description
 * and clearing artist, album, year and shoutcast; access$5400 runs before the fields are set.
 */
package com.evronor.manele2015;

final class Radio86386$17 implements Runnable {
		final AudioItem val$item;
		final Radio86386 this$0;

		Radio86386$17(Radio86386 this$0, AudioItem item) {
			this.this$0 = this$0;
			val$item = item;
		}
		
        @Override
        public final void run() {
        	this$0.removeDialog(3);
        	Radio86386.access$5200(this$0);
    		Radio86386.access$5400(this$0);
    		this$0.trackInfoTitle = val$item.title;
    		this$0.trackInfoArtist = "";
    		this$0.trackInfoAlbum = "";
    		this$0.trackInfoYear = "";
    		this$0.trackInfoShoutcast = "";
    		this$0.trackInfoDescription = val$item.description;
    		Radio86386.access$5000(this$0);
    		this$0.showingTrackInfo = true;
    		this$0.showDialog(2);
        }
}
