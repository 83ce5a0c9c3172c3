/*
 * Routes a TrackLookup for one item back to the activity: results go to showTrackInfo, while
 * errors only store page HTML.
 */
package com.meldetec.teloletpoharyanto;

final class Audio167070_TrackLookupCallback
  implements TrackLookup.TrackCallback
{
  final Audio167070 activity;
  final AudioItem item;

  Audio167070_TrackLookupCallback(Audio167070 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    // Only these two codes store the HTML in lastBadHtml; other errors are ignored and no dialog
    // is touched.
    case MetadataTask.NOT_A_STATUS_LINE:
    case MetadataTask.PAGE_NOT_READ:
      activity.lastBadHtml = html;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onResult(PlaylistResult result)
  {
    activity.showTrackInfo(item, result);
  }
}
