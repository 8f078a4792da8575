/*
 * Callback for a track-info load: a result is passed to showTrackInfo, and on error codes -3 and
 * -1 the returned text is kept in the activity's lastBadHtml field.
 */
package com.evronor.manele2015;

final class Radio75976$15 implements TrackInfoLoader.LoadCallback {
    final Radio75976 radio;
    final AudioItem item;

    Radio75976$15(Radio75976 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo response) {
        radio.showTrackInfo(item, response);
    }

    @Override
    public final void onError(String response, int error) {
        // Any other error code is ignored.
        switch (error) {
            case -3:
            case -1:
                radio.lastBadHtml = response;
                break;
        }
    }
}
