/*
 * Closes dialog 3 and opens dialog 2, filled only from the item's own title and description, with
 * artist, album, year and Shoutcast left blank and scroll reset to the top. It also clears the
 * pending item and the current task, ending the request.
 */
package com.meldetec.teloletpoharyanto;

final class Audio167070_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio167070 activity;
  final AudioItem item;

  Audio167070_TrackInfoFallbackRunnable(Audio167070 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.pendingTrackItem = null;
    activity.currentTask = null;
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
