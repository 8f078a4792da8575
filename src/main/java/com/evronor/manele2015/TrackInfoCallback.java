package com.evronor.manele2015;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread; null when the
 * file's tags could not be read.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);

} // interface TrackInfoCallback
