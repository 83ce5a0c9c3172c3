/*
 * Fills the activity's track-info fields from the item and the fetched TrackInfo, clears the
 * pending item and task, and shows dialog 2 in place of dialog 3.
 */
package com.meldetec.teloletpoharyanto;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio167066 activity;

    final AudioItem item;

    TrackInfoLoadedListener(Audio167066 audio167066, AudioItem audioItem) {
        activity = audio167066;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with blank artist, album and year; the title
        // and description always come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
