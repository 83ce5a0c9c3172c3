package com.meldetec.teloletpoharyanto;

/*
    The app's audio cache settings; the app offers no screen to change them.
*/

public final class CachePrefs {
    /**
     * Holds only static settings; each returns a fixed value.
     */
    private CachePrefs() {
    }

    /* remote sounds may be downloaded into the cache and deleted from it */
    public static boolean isEnabled() {
        return true;
    }

    /* cached files are kept between visits: an entry stays available while its file is still there */
    public static boolean keepCache() {
        return true;
    }

    /* queued downloads start again when a screen reconciles its list with the cache */
    public static boolean autoDownload() {
        return true;
    }
}
