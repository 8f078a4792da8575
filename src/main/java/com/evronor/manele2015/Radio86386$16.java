/*
 * Fills the track-info fields of Radio86386 for one AudioItem, then removes dialog 3 and shows
 * dialog 2; title and description always come from the item.
 */
package com.evronor.manele2015;

final class Radio86386$16 implements TrackInfoCallback {
	final AudioItem val$item;
	final Radio86386 this$0;

	Radio86386$16(Radio86386 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Radio86386.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null info leaves artist, album and year as empty strings, and the shoutcast field is
		// always cleared.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio86386.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio86386.access$5400(this$0);
		this$0.showDialog(2);
	}
}
