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
        activity.pendingTrackInfoItem = null;
        // Unlike the loaded listener, this clears the task before filling the fields, and it
        // fills only the title and description.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
