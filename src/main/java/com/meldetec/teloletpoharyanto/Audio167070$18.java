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
    Audio167070.access$5000(activity);
    Audio167070.access$5200(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio167070.access$4800(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
