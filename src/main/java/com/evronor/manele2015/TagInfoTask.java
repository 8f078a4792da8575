package com.evronor.manele2015;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Base of the tasks that read a file's tags with MediaMetadataRetriever (AssetInfoTask,
 * RemoteInfoTask); they differ only in the data source. A TrackInfoCallback gets the tags (null
 * when unreadable); a Listener gets StreamInfo.empty(), as a file has no stream status.
 */
public abstract class TagInfoTask<Params> extends TrackInfoLoader<Params, TrackInfo> {

    private final Listener listener;
    private final TrackInfoCallback callback;

    protected TagInfoTask(Listener listener) {
        this.listener = listener;
        this.callback = null;
    } // TagInfoTask()


    protected TagInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    } // TagInfoTask()


    /** Points the retriever at the file; a RuntimeException when it cannot be read. */
    protected abstract void setDataSource(MediaMetadataRetriever retriever, Params source);


    /** The source's tags: null when unreadable, or when a Listener (which takes no tags) waits. */
    protected TrackInfo readTags(Params source) {
        TrackInfo info = null;
        if (callback != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, source);
                info = TrackInfo.read(retriever);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } // try
        } // if tags wanted
        return info;
    } // readTags()


    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        } else {
            listener.onTrackInfoLoaded(StreamInfo.empty());
        }
    } // onPostExecute()

} // class TagInfoTask
