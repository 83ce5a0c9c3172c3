package com.meldetec.teloletpoharyanto;

/*
    The tags read from a track file. A tag the file lacks is null.
*/

public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    /**
     * The year stays the tag's text; it is not parsed as a number.
     */
    public String year;
}
