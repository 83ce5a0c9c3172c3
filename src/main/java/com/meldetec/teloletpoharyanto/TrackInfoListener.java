package com.meldetec.teloletpoharyanto;

/*
    Receives the tags of a track file on the UI thread; null when the file has none.
*/

public interface TrackInfoListener {
    /**
     * Called once per lookup; null also comes when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
