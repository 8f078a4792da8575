package com.evronor.manele2015;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file with MediaMetadataRetriever. execute(fileUrl). A
 * TrackInfoCallback gets the tags (null when unreadable); a Listener gets StreamInfo.empty(), as a
 * file has no stream status.
 */
public class RemoteInfoTask extends TagInfoTask<String> {

    public RemoteInfoTask(Listener listener) {
        super(listener);
    } // RemoteInfoTask()


    public RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    } // RemoteInfoTask()


    @Override
    protected TrackInfo doInBackground(String... urls) {
        return readTags(urls[0]);
    } // doInBackground()


    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    } // setDataSource()

} // class RemoteInfoTask
