package com.evronor.manele2015;

/** Receives the track info of an item and shows it. */
final class Radio75980$16
	implements TrackInfoCallback
{
	/** Parent activity. */
	final Radio75980 radio;
	/** Item whose info is to load. */
	final AudioItem item;
	
	/** Constructor.
	 * @param activity The parent activity.
	 * @param track The item to load. */
	Radio75980$16(
			Radio75980 activity,
			AudioItem track)
	{
		radio = activity;
		item = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo
		trackInfo)
	{
		// Dialog 3 is removed before dialog 2 opens.
		radio.removeDialog(3);
		Radio75980.access$5200(radio);
		radio.infoTitle = item.title;
		// With null track info, artist, album and genre are blank. The title and icon always come
		// from the item.
		if (null != trackInfo)
		{
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoGenre = trackInfo.genre;
		}
		else
		{
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoGenre = "";
		}
		radio.infoComment = "";
		radio.infoIconUrl = item.iconUrl;
		Radio75980.access$5000(radio);
		// infoAvailable is set before dialog 2 is shown.
		radio.infoAvailable = true;
		Radio75980.access$5400(radio);
		radio.showDialog(2);
	}
}
