/*
 * Forwards a stream-info fetch result for one audio item to the radio, and on failure records the
 * message only for two error codes.
 */
package com.evronor.manele2015;

final class Radio75972$15 implements StreamInfoTask.FetchListener {
	final Radio75972 radio;
	final AudioItem item;
	
	Radio75972$15(Radio75972 radio
			, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onFetched(StreamInfo info) {
		
		radio.onStreamInfoFetched(
				item, info);
		
	}

	@Override
	public final void onFetchFailed(String message, int errorCode) {
		
		// Any other error code leaves the previous fetchErrorMessage in place.
		if (errorCode == -3 || errorCode == -1) {
			radio.fetchErrorMessage = 
				message;
		}
		
	}
	
}
