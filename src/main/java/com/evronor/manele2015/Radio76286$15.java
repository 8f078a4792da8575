/*
 * Relays a track-info fetch back to the activity: a parsed track opens the track-info dialog for
 * the captured item, and some failed responses keep their HTML.
 */
package com.evronor.manele2015;

final class Radio76286$15 implements TrackInfo2Fetcher.FetchListener {
    final Radio76286 radio;
    private final AudioItem item;
    
    Radio76286$15(Radio76286 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo track) {
        radio.showTrackInfo2DialogLocked(item, track);
    }

    @Override
    public final void onResponse(String html, int httpStatus) {
        // Only the status values -3 and -1 store the HTML; any other status, such as 200, leaves
        // lastBadHtml unchanged.
        if (httpStatus == -3 || httpStatus == -1) {
            // Remember the HTML of the failed fetch.
            radio.lastBadHtml = html;
        }
    }
}
