package com.evronor.manele2015;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file with MediaMetadataRetriever. execute(fileUrl). A
 * TrackInfoCallback gets the tags (null when unreadable); a Listener gets TrackInfo2.empty(), as a
 * file has no stream status.
 */
public class RemoteInfoTask extends TrackInfoLoader<String, TrackInfo> {

    private final Listener listener;
    private final TrackInfoCallback callback;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
        this.callback = null;
    } // RemoteInfoTask()


    public RemoteInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    } // RemoteInfoTask()


    @Override
    protected TrackInfo doInBackground(String... urls) {
        TrackInfo info = null;
        if (callback != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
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
    } // doInBackground()


    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        } else {
            listener.onTrackInfoLoaded(TrackInfo2.empty());
        }
    } // onPostExecute()

} // class RemoteInfoTask
