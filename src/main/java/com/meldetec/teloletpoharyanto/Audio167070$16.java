package com.meldetec.teloletpoharyanto;

final class Audio167070$16
  implements TrackLookup.TrackCallback
{
  final Audio167070 activity;
  final AudioItem item;

  Audio167070$16(Audio167070 paramAudio167070, AudioItem paramAudioItem)
  {
    activity = paramAudio167070;
    item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the error text in lastBadHtml; other codes are dropped silently.
    switch (paramInt)
    {
    case -3:
    case -1:
      activity.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onResult(PlaylistResult paramPlaylistResult)
  {
    // The result is passed on together with the item this fetch was started for.
    activity.showTrackInfo(item, paramPlaylistResult);
  }
}
