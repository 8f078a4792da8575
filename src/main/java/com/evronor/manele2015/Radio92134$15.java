/*
 * Forwards a TrackInfoLoader result for one AudioItem to Radio92134.access$3100; on error it keeps
 * the text in lastBadHtml, but only for codes -3 and -1.
 */
package com.evronor.manele2015;

final class Radio92134$15
    implements TrackInfoLoader.LoadCallback
{

    final Radio92134 owner;
    final AudioItem item;

    Radio92134$15(Radio92134 radio92134, AudioItem audioitem)
    {
        owner = radio92134;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo trackinfo2)
    {
        Radio92134.access$3100(owner, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }
}
