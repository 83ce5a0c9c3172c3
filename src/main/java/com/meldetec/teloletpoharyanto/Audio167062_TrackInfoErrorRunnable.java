/*
 * Runnable that removes dialog 3 on the given activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.meldetec.teloletpoharyanto;

import android.widget.Toast;

final class Audio167062_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio167062 activity;

  Audio167062_TrackInfoErrorRunnable(Audio167062 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
