/*
 * Bound to one AudioItem: a loaded StreamInfo goes with that item to Radio86386.access$3100, and
 * error codes -3 or -1 keep the message as lastBadHtml.
 */
package com.evronor.manele2015;

final class Radio86386$15 implements TrackInfoLoader.LoadCallback {
		final AudioItem val$item;
		final Radio86386 this$0;

		Radio86386$15(Radio86386 this$0, AudioItem item) {
			this.this$0 = this$0;
			val$item = item;
		}
		
		@Override
		public final void onLoaded(StreamInfo trackInfo) {
			Radio86386.access$3100(this$0, val$item, trackInfo);
		}
		
        @Override
        public final void onError(String s, int i) {
        	if (i == -3 || i == -1) {
        		this$0.lastBadHtml = s;
        	}
        }
}
