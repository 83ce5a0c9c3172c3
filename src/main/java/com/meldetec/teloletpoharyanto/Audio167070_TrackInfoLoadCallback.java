/*
 * Takes a TrackInfo result for one item and copies it into the activity's track info fields, then
 * closes dialog 3 and opens dialog 2.
 */
package com.meldetec.teloletpoharyanto;

final class Audio167070_TrackInfoLoadCallback
  implements TrackInfoListener
{
  final Audio167070 activity;
  final AudioItem item;

  Audio167070_TrackInfoLoadCallback(Audio167070 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blank.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // Cleared together with pendingTrackItem, so no request is left outstanding once the dialog
    // opens.
    activity.currentTask = null;
    activity.showDialog(2);
  }
}
