package com.meldetec.teloletpoharyanto;

/**
 * Shows the info dialog with only the item's own title and description, other fields blank.
 */
final class Audio167062$18
  implements Runnable
{
  final Audio167062 activity;
  final AudioItem item;

  Audio167062$18(Audio167062 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio167062.resetTrackInfoOf(this.activity);
    // Unlike the listener path, the dialog is prepared here before the fields are filled.
    Audio167062.prepareTrackInfoDialogOf(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio167062.updateTrackInfoViewsOf(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
