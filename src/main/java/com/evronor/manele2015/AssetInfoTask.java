package com.evronor.manele2015;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track with MediaMetadataRetriever. execute(assetFileDescriptor); the
 * task closes the descriptor. A TrackInfoCallback gets the tags (null when unreadable); a Listener
 * gets TrackInfo2.empty(), as a file has no stream status.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    private final Listener listener;
    private final TrackInfoCallback callback;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
        this.callback = null;
    } // AssetInfoTask()


    public AssetInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    } // AssetInfoTask()


    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        TrackInfo info = null;
        if (callback != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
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
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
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

} // class AssetInfoTask
