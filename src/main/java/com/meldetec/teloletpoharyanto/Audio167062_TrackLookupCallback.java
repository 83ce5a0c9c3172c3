/*
 * Callback for a track lookup: a result is handed to the activity's showTrackInfo along with the
 * item, and an error at most records the returned HTML.
 */
package com.meldetec.teloletpoharyanto;

final class Audio167062_TrackLookupCallback
  implements TrackLookup.TrackCallback
{
  final Audio167062 activity;
  final AudioItem item;

  Audio167062_TrackLookupCallback(Audio167062 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(PlaylistResult page)
  {
    this.activity.showTrackInfo(this.item, page);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only NOT_A_STATUS_LINE and PAGE_NOT_READ fall through to store the HTML in lastBadHtml;
    // every other code returns with nothing changed.
    switch (code)
    {
    default:
      return;
    case MetadataTask.NOT_A_STATUS_LINE:
    case MetadataTask.PAGE_NOT_READ:
    }
    this.activity.lastBadHtml = html;
  }
}
