/*
 * Serves as a fallback that clears the activity's pending lookup state, blanks the tag fields and
 * shows the info dialog, so stale values from an earlier track are not displayed.
 */
package com.meldetec.teloletpoharyanto;

/*
    Shows Audio167054's track info with the title and description alone when the asset's tags
    cannot be opened.
*/

final class LocalMetaDataLoadFailed implements Runnable {
    final Audio167054 activity;
    final AudioItem item;

    LocalMetaDataLoadFailed(Audio167054 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTrack = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset so the new info opens at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
