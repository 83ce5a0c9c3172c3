package com.meldetec.teloletpoharyanto;

/*
    The lookup of a live stream's status page (MetadataTask) and the callback it reports to.
*/

public interface TrackLookup {
    /* both calls arrive on the UI thread; a failed lookup gives onError, then onResult(PlaylistResult.empty()) */
    interface TrackCallback {
        /**
         * Comes after onError too, so every lookup, failed or not, ends with onResult.
         */
        void onResult(PlaylistResult result);

        /* url is the stream's address; code -1: status page not read, -3: page is not a status line */
        void onError(String url, int code);
    }
}
