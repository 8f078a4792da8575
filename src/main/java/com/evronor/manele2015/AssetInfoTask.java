package com.evronor.manele2015;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track with MediaMetadataRetriever. execute(assetFileDescriptor); the
 * task closes the descriptor. A TrackInfoCallback gets the tags (null when unreadable); a Listener
 * gets StreamInfo.empty(), as a file has no stream status.
 */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    } // AssetInfoTask()


    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    } // AssetInfoTask()


    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        TrackInfo info = readTags(descriptor);
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    } // doInBackground()


    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
    } // setDataSource()

} // class AssetInfoTask
