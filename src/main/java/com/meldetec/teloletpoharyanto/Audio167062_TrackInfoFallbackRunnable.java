/*
 * Runnable that shows track info for an item without looked-up metadata. It removes dialog 3 and
 * clears the pending item and task. It then fills the activity's track-info fields with the item's
 * title and description, sets artist, album, year and shoutcast to empty strings, resets the
 * scroll to the top and shows dialog 2.
 */
package com.meldetec.teloletpoharyanto;

final class Audio167062_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio167062 activity;
  final AudioItem item;

  Audio167062_TrackInfoFallbackRunnable(Audio167062 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingTrackInfoItem = null;
    // Unlike the listener path, the task is cleared here before the fields are filled.
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
