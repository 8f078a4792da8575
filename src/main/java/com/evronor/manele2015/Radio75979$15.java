/*
 * Forwards a successful stream load for the captured item to Radio75979.access$3100; on error
 * codes -3 or -1 it keeps the returned html in the activity's lastBadHtml, and it ignores other
 * codes.
 */
package com.evronor.manele2015;

final class Radio75979$15
implements AudioSourceCallbacks.LoadCallback {
    final Radio75979 activity;
    final AudioItem item;

    Radio75979$15(Radio75979 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Radio75979.access$3100(activity, item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
