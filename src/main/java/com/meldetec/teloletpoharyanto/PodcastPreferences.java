package com.meldetec.teloletpoharyanto;

import android.content.Context;

/*
    The app's podcast settings: episodes are streamed.
*/

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Always STREAM; context is not read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
