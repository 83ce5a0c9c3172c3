package com.meldetec.teloletpoharyanto;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio167066 activity;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio167066 audio167066, AudioItem audioItem) {
        activity = audio167066;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio167066.onWaitDialogRemoved(activity);
        // Unlike the loaded listener, this prepares the dialog before filling the fields, and it
        // fills only the title and description.
        Audio167066.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio167066.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
