/*
 * Passes a lookup result for an item to the activity's showTrackInfo; on error it keeps the bad
 * HTML on the activity only for the NOT_A_STATUS_LINE and PAGE_NOT_READ reasons.
 */
package com.meldetec.teloletpoharyanto;

final class ItemTrackCallback implements TrackLookup.TrackCallback {
    final Audio167066 activity;

    final AudioItem item;

    ItemTrackCallback(Audio167066 audio167066, AudioItem audioItem) {
        activity = audio167066;
        item = audioItem;
    }
    
    @Override
    public final void onResult(PlaylistResult audioTrack) {
        activity.showTrackInfo(item, audioTrack);
    }
    
    @Override
    public final void onError(String badHtml, int reason) {
        switch (reason) {
        case MetadataTask.NOT_A_STATUS_LINE:
        case MetadataTask.PAGE_NOT_READ:
            activity.lastBadHtml = badHtml;
            break;
        default:
            break;
        }
    }
}
