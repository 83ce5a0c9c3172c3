package com.meldetec.teloletpoharyanto;

/*
    One entry of the audio cache: what happens to a remote sound (status), where its file is and
    whether that file can be played.
*/

public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED
    }

    /**
     * A new entry is NONE, unavailable, at progress 0, with empty strings rather than null for
     * path and name.
     */
    public Status status = Status.NONE;
    public boolean available;
    public int progress;
    public String filePath = "";
    public String localName = "";

    /* an entry that knows nothing yet */
    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
