package com.meldetec.teloletpoharyanto;

import android.widget.Toast;

final class Audio167070$19
  implements Runnable
{
  final Audio167070 activity;

  Audio167070$19(Audio167070 paramAudio167070)
  {
    activity = paramAudio167070;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
