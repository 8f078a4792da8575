package com.evronor.manele2015;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch track info in the background for the track info dialog
 * (StreamInfoTask, AssetInfoTask, RemoteInfoTask). A cancelled task calls no one back.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gets the track info once, on the main thread: onTrackInfoLoaded with the info, or
     * StreamInfo.empty() when there is none. When StreamInfoTask's fetch fails or its answer
     * cannot be read, it calls onError(Exception) instead; by default that calls onError(), which
     * calls onTrackInfoLoaded(StreamInfo.empty()), so a screen without a failure method of its own
     * shows the empty info.
     */
    public interface Listener {

        void onTrackInfoLoaded(StreamInfo info);


        default void onError() {
            onTrackInfoLoaded(StreamInfo.empty());
        } // onError()


        default void onError(Exception e) {
            onError();
        } // onError()

    } // interface Listener

} // class TrackInfoLoader
