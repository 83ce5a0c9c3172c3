package com.meldetec.teloletpoharyanto;

/*
    Receives the tags of an asset or a remote file for Audio167054's track info, closes the
    progress dialog and shows the info dialog with the tags, the title and the description.
*/

final class LocalMetadataListener implements TrackInfoListener {
    final Audio167054 activity;
    final AudioItem item;

    LocalMetadataListener(Audio167054 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Makes the same field resets as LocalMetaDataLoadFailed, so either outcome leaves the
        // activity ready for another lookup.
        activity.removeDialog(3);
        activity.pendingTrack = null;
        // The title always comes from the item, never from the tags.
        activity.trackInfoTitle = item.title;
        // without tags the fields are blanked, so an earlier track's values are not shown
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // No shoutcast text for tag lookups.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
