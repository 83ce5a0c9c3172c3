package com.meldetec.teloletpoharyanto;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/*
    Reads the tags of a sound at a URL (a remote file, not a live stream); the listener gets them
    as a TrackInfo, or null when the sound has none or cannot be read.
*/

public class StreamInfoTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header form of setDataSource reads a network URL; the empty map adds no request
            // headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // the retriever throws when the sound cannot be fetched or parsed
            return null;
        } finally {
            // Runs after a result, a null or an exception alike, so each task frees its retriever
            // once.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the UI thread with whatever doInBackground returned, null included.
        listener.onTrackInfo(info);
    }

    /* the tags of the retriever's source; null when it has none of them */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release() declares IOException; a failure there is only logged and does not change
            // the result.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
