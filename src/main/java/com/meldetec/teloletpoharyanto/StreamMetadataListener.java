package com.meldetec.teloletpoharyanto;

/*
    Receives a live stream's status for Audio167054's track info: the result is shown with the
    track it was fetched for; a status page that could not be read or was not a status line is
    remembered, so it is not fetched again.
*/

final class StreamMetadataListener implements TrackLookup.TrackCallback {
    final Audio167054 activity;
    final AudioItem item;

    StreamMetadataListener(Audio167054 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes mark the page as bad; any other error leaves lastBadHtml as it was.
        if (code == MetadataTask.NOT_A_STATUS_LINE || code == MetadataTask.PAGE_NOT_READ) {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(PlaylistResult result) {
        activity.showTrackInfo(item, result);
    }
}
