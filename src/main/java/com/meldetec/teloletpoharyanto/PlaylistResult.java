package com.meldetec.teloletpoharyanto;

/*
    What a live stream's status page (SHOUTCAST 7.html) tells: whether the stream is on the air,
    its listener counts, its bitrate and the title now playing. empty() stands for "no status";
    it is one shared instance, compared by identity.
*/

public class PlaylistResult {
    /**
     * One shared instance, so empty() can be told apart with ==; all counts are 0 and the title
     * "".
     */
    private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Never null when built by MetadataTask, which trims the seventh field.
     */
    private final String description;

    PlaylistResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    public static PlaylistResult empty() {
        return EMPTY;
    }

    /* the title now playing, "" when none */
    public String getDescription() {
        return description;
    }
}
