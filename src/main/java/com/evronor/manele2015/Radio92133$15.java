/*
 * Load callback bound to one Radio92133 and one AudioItem: it passes stream info to showTrackInfo
 * for that item and stores the message for error codes -3 and -1.
 */
package com.evronor.manele2015;

final class Radio92133$15 implements AudioSourceCallbacks.LoadCallback {

	  final Radio92133 radio;
	  final AudioItem item;

	  Radio92133$15(Radio92133 radio1, AudioItem audioitem)
	  {
	    radio = radio1;
	    item = audioitem;
	  }

	  @Override
	  public final void onTrackInfo(StreamInfo taginfo2)
	  {
	    radio.showTrackInfo(item, taginfo2);
	  }

	  @Override
	  public final void onError(String s, int i)
	  {
	    if(i == -3 || i == -1)
	      radio.lastBadHtml = s;
	  }
	}
