package com.meldetec.teloletpoharyanto;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/*
    Reads the tags of a sound asset; the listener gets them as a TrackInfo, or null when the file
    has none or cannot be read. The descriptor is closed afterwards.
*/

public class AssetMetadataTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read and closed; any further ones are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes inside a file that the descriptor may
            // share with other assets.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // the retriever throws when the file is not a sound it can parse
            return null;
        } finally {
            StreamInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The listener is called even when info is null.
        listener.onTrackInfo(info);
    }
}
