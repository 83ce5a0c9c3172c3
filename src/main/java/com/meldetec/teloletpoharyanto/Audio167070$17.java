package com.meldetec.teloletpoharyanto;

final class Audio167070$17
  implements TrackInfoListener
{
  final Audio167070 activity;
  final AudioItem item;

  Audio167070$17(Audio167070 paramAudio167070, AudioItem paramAudioItem)
  {
    activity = paramAudio167070;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2 is shown with the fetched details.
    activity.removeDialog(3);
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    // Without track info, artist, album and year are set to empty strings so values from an
    // earlier track are not shown.
    if (paramTrackInfo != null)
    {
      activity.trackInfoArtist = paramTrackInfo.artist;
      activity.trackInfoAlbum = paramTrackInfo.album;
      activity.trackInfoYear = paramTrackInfo.year;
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
    activity.currentTask = null;
    activity.showDialog(2);
  }
}
