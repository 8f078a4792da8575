package com.evronor.manele2015;

/** Shows an item without track info. */
final class Radio75980$17
	implements Runnable
{
	/** Parent activity. */
	final Radio75980 radio;
	/** Item whose info is to load. */
	final AudioItem item;
	
	/** Constructor.
	 * @param activity The parent activity.
	 * @param track The item to load. */
	Radio75980$17(
			Radio75980 activity,
			AudioItem track)
	{
		radio = activity;
		item = track;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio75980.access$5200(radio);
		// Unlike Radio75980$16, access$5400 runs here before the info fields are filled. Every
		// field except the title and icon URL is left blank.
		Radio75980.access$5400(radio);
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoGenre = "";
		radio.infoComment = "";
		radio.infoIconUrl = item.iconUrl;
		Radio75980.access$5000(
				radio);
		radio.infoAvailable = true;
		radio.showDialog(2);
	}
}
