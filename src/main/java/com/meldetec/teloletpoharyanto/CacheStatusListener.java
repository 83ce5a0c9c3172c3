package com.meldetec.teloletpoharyanto;

/*
    Hears every status change of an audio cache entry.
*/

public interface CacheStatusListener {
    /**
     * The uri names the entry whose status changed.
     */
    void onStatusChanged(String uri, CacheItem.Status status);
}
