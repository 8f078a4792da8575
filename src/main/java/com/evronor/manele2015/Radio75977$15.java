package com.evronor.manele2015;

/** Receives the result of loading the track info of an audio item. */
final class Radio75977$15 implements TrackInfoLoader.LoadCallback {
    /** Reference to this instance of {@link com.evronor.manele2015.Radio75977} activity class. */
    final Radio75977 owner;
    final AudioItem item;

    Radio75977$15(final Radio75977 m, final AudioItem item) {
        owner = m;
        this.item = item;
    }

    /**
     * The loaded info is passed on together with the item it was requested for.
     */
    @Override
    public final void onLoaded(final StreamInfo ticket) {
        owner.showTrackInfo(item, ticket);
    }

    @Override
    public final void onUnableToLoad(final String url, final int cause) {
        // Only causes -3 and -1 record the URL; all other causes are ignored.
        if (-3 == cause || -1 == cause) {
            owner.lastBadUrl = url;
        }
    }
}
