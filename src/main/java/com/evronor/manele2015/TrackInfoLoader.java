package com.evronor.manele2015;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch track info in the background for the track info dialog
 * (StreamInfoTask, AssetInfoTask, RemoteInfoTask). A cancelled task calls no one back.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gets the track info once, on the main thread: onTrackInfoLoaded with the info, or
     * TrackInfo2.empty() when there is none. When StreamInfoTask's fetch fails or its answer
     * cannot be read, it calls onError(Exception) instead; by default that calls onError(), which
     * calls onTrackInfoLoaded(TrackInfo2.empty()), so a screen without a failure method of its own
     * shows the empty info.
     */
    public interface Listener {

        void onTrackInfoLoaded(TrackInfo2 info);


        default void onError() {
            onTrackInfoLoaded(TrackInfo2.empty());
        } // onError()


        default void onError(Exception e) {
            onError();
        } // onError()

    } // interface Listener

} // class TrackInfoLoader
