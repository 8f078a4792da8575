package com.evronor.manele2015;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch track info in the background for the track info dialog
 * (StreamInfoTask, AssetInfoTask, RemoteInfoTask). A cancelled task calls no one back.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gets the stream info once, on the main thread: TrackInfo2.empty() when there is none, the
     * fetch failed or the answer could not be read.
     */
    public interface Listener {

        void onTrackInfoLoaded(TrackInfo2 info);

    } // interface Listener

} // class TrackInfoLoader
