/*
 * Listener that receives looked-up track info for an item and shows it in dialog 2 on the
 * activity, after removing dialog 3 and clearing the pending item.
 */
package com.meldetec.teloletpoharyanto;

final class Audio167062_TrackInfoLoadCallback
  implements TrackInfoListener
{
  final Audio167062 activity;
  final AudioItem item;

  Audio167062_TrackInfoLoadCallback(Audio167062 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, album and year, so the item's own
    // title and description are still shown.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // The task reference is cleared only after every display field has been set.
    this.activity.trackInfoTask = null;
    this.activity.showDialog(2);
  }
}
