package com.meldetec.teloletpoharyanto;

final class Audio167070$18
  implements Runnable
{
  final Audio167070 activity;
  final AudioItem item;

  Audio167070$18(Audio167070 paramAudio167070, AudioItem paramAudioItem)
  {
    activity = paramAudio167070;
    item = paramAudioItem;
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
