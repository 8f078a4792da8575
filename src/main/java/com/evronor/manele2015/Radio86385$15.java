package com.evronor.manele2015;

/**
 * Receives the loaded track data or a load status for the selected item.
 *
 */

final class Radio86385$15 implements TrackInfoFetcher.LoadCallback {
    final Radio86385 radio;
	
	final AudioItem item;
	
    Radio86385$15(Radio86385 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(StreamInfo info) {
        Radio86385.access$3100(radio, item, info);
        
    }

    @Override
    public final void onError(String html, int errorStatus) {
        // Only statuses -3 and -1 keep the returned HTML. Any other error code is ignored.
        if (errorStatus == -3 || errorStatus == -1) {
            radio.lastBadHtml = html;
        }
    }

}
