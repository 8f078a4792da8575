package com.evronor.manele2015;

/** Receives information about a track asynchronously. */
final class Radio75980$15
	implements AudioSourceCallbacks.
	LoadCallback
{
	/** Parent activity. */
	final Radio75980 radio;
	/** Currently playing track. */
	final AudioItem item;
	
	/** Constructor.
	 * @param activity The parent activity.
	 * @param track The currently playing track. */
	Radio75980$15(
			Radio75980 activity,
			AudioItem track)
	{
		radio = activity;
		item = track;
	}
	
	@Override
	public final void onTrackInfo(StreamInfo
		trackInfo)
	{
		// The item captured at construction is passed on, so the info is paired with the track
		// that was current when the request was made.
		Radio75980.access$3100(
				radio, item, trackInfo);
	}
	
	@Override
	public final void onError(String info,
			int error)
	{
		// Keep the message only for error codes -3 and -1.
		if (-3 ==
				error ||
				-1 ==
				error)
		{
			// Other error codes leave any earlier message unchanged.
			radio.trackInfoError = info;
		}
	}
}
