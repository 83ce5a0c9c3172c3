package com.meldetec.teloletpoharyanto;

/*
    The app's audio cache settings; the app offers no screen to change them.
*/

public final class CachePrefs {
    private CachePrefs() {
    }

    /* remote sounds may be downloaded into the cache and deleted from it */
    public static boolean isEnabled() {
        return true;
    }

    /* an entry stays available only while its file is still there */
    public static boolean isAutoDelete() {
        return true;
    }

    /* queued downloads start again when a screen reconciles its list with the cache */
    public static boolean autoDownload() {
        return true;
    }
}
