/*
 * Bound to one Radio75975 and AudioItem. A failure with error code -3 or -1 records the failing
 * URL in lastBadUrl; other codes are ignored.
 */
package com.evronor.manele2015;

/**
 * This callback forwards a ready StreamInfo to fetchTrackInfo.
 */
final class Radio75975$15 implements TrackInfo2Loader.LoadCallback {
    final Radio75975 radio;
    final AudioItem item;

    Radio75975$15(Radio75975 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onPlaylistReady(StreamInfo trackInfo) {
        radio.fetchTrackInfo(item, trackInfo);
    }

    @Override
	public final void onLoadFailed(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadUrl = url;
        }
    }
}
