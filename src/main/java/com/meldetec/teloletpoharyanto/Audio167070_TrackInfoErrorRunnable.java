/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info message as a long toast.
 */
package com.meldetec.teloletpoharyanto;

import android.widget.Toast;

final class Audio167070_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio167070 activity;

  Audio167070_TrackInfoErrorRunnable(Audio167070 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
