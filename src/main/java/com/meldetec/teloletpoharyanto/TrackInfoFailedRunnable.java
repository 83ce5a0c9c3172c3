/*
 * Closes the pending dialog with id 3 and shows a long toast saying the track info could not be
 * got.
 */
package com.meldetec.teloletpoharyanto;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio167066 activity;

    TrackInfoFailedRunnable(Audio167066 audio167066) {
        activity = audio167066;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
