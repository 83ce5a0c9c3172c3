package com.meldetec.teloletpoharyanto;

/*
    The audio cache as its users see it: one entry per remote sound (status, file path,
    availability, progress), kept by AudioCacheMap and served by AudioCacheService.
*/

public interface AudioCacheStore {
    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(CacheStatusListener listener);

    /**
     * This is true for any entry made, even one without a file; isCached tells whether the file is
     * usable.
     */
    boolean containsItem(String uri);

    void setProgress(String uri, int progress);

    /**
     * Sets progress and status in one call.
     */
    void setItemState(String uri, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setFilePath(String key, String filePath);

    void setAvailable(String key, boolean available);

    /* true when the entry has a downloaded file */
    boolean isCached(String key);

    CacheItem.Status getStatus(String key);

    String getFilePath(String key);

    String getLocalName(String key);

    /* a new file name in the cache directory for the sound at uri */
    String generateFilePath(String uri);
}
