package com.meldetec.teloletpoharyanto;

/*
    How a podcast's episodes are played.
*/

public enum PlayerType {
    /**
     * The only mode; PodcastPreferences always returns it.
     */
    STREAM
}
