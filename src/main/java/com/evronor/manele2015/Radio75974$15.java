/*
 * Passes a StreamInfo loaded for an AudioItem on to Radio75974.access$3100. On error codes -3 or
 * -1 it records the failing url in lastBadUrl; any other code changes nothing.
 */
package com.evronor.manele2015;

final class Radio75974$15 implements TrackInfoLoader.LoadCallback {
    final Radio75974 radio;
    final AudioItem item;

    Radio75974$15(Radio75974 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        Radio75974.access$3100(this.radio, this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.radio.lastBadUrl = url;
        }

    }
}
